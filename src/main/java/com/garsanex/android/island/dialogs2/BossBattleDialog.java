/*
 * Shows a boss-battle window. It asks the chat service for the battle's status, then either hands
 * off to the victory dialog or builds a window with the boss portrait, a health bar, a countdown,
 * a scrollable grid of weapons and a ranked list of allies. The static show() guards against a
 * second window and posts the constructor, whose status callback calls setupDialog to wire the
 * views. setupDialog then starts a one-second timer that moves the countdown and weapon cooldowns
 * on and re-queries the status every 60 ticks. Weapon cells on cooldown are tracked by column and
 * slot in cooldownCells. Teardown runs through onDismissed, which stops the timer and clears the
 * static flag.
 */
package com.garsanex.android.island.dialogs2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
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

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.WeaponStats;
import com.garsanex.android.island.boss.BossApi;
import com.garsanex.android.island.boss.BossBattle;
import com.garsanex.android.island.boss.BossManager;
import com.garsanex.android.island.dialogs.ChestRewardDialog2;
import com.garsanex.android.island.dialogs.PendingWindow;
import com.garsanex.android.island.dialogs.ResourceDialogLauncher;
import com.garsanex.android.island.dialogs.WeaponInfoDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Each instance serves one opening of the window. Its fields hold the built views and per-battle
 * state, shared by the network callbacks and the timer task.
 */
public class BossBattleDialog
{
    private BossBattle boss;
    /**
     * Last full server reply, with an "error" key or a "data" map. updateRemainingTime and
     * applyStatus read it to decide whether the battle data is usable, and refreshBoss replaces
     * it.
     */
    private HashMap<String, Object> response;
    private Dialog dialog;
    private ProgressBar hpProgressBar;
    private int maxHp;
    /**
     * Public flag as the server reports it. The check box is shown checked whenever this is not 1.
     */
    private int publicState;
    private CheckBox publicCheckBox;
    /**
     * Absolute end of the battle in epoch seconds, built from the server's relative "duration"
     * plus the current time.
     */
    private int endTime;
    private ImageView npcAvatar;
    private ImageView kickImage;
    private TextView allyText;
    /**
     * Timer ticks since the last status re-query. It is reset to 0 after reaching 60.
     */
    private int secondsCounter;
    /**
     * Static, so it spans instances. It is set by show() and cleared only in onDismissed, which
     * blocks a second window while one is opening or open.
     */
    private static boolean dialogShowing = false;
    private HorizontalScrollView weaponScrollView;
    private LinearLayout weaponLayout;
    /**
     * True while a hit request is in flight. Weapon clicks and use callbacks return early while it
     * is set, so one tap can't send two attacks.
     */
    private boolean actionInProgress;
    private ImageView arrowLeft;
    private ImageView arrowRight;
    private LinearLayout weaponRows;
    private Button inviteButton;
    private LinearLayout allyLayout;
    private PendingWindow waitDialog;

    /**
     * Each entry is a map with "index" (column), "line" (slot in the column) and "weaponIndex"
     * (position in boss.getWeapons()) for a cell whose cooldown is still being shown.
     */
    private ArrayList<HashMap<String,Object>> cooldownCells = new ArrayList<HashMap<String, Object>>();
    /**
     * Scratch list for updateCooldowns. Finished entries are gathered here and removed after the
     * loop, because removing from cooldownCells inside its for-each would throw
     * ConcurrentModificationException.
     */
    private ArrayList<HashMap<String,Object>> finishedCells = new ArrayList<HashMap<String, Object>>();

    private ScheduledThreadPoolExecutor refreshExecutor;
    private ResourceManager inventory = ServiceLocator.getUserProfile().getResourceManager();
    
    public BossBattleDialog(final BossBattle boss)
    {
        this.boss = boss;

        // The window is built only after this status reply arrives. Until then dialog stays null,
        // which the branches below rely on.
        ServiceLocator.getChatService().getBossStatus(boss.getBattleId(), new BossApi.Callback()
        {
            public void onResult(Object result)
            {
                if (result instanceof HashMap<?,?>) {
                    response = (HashMap<String, Object>) result;
                    // On a server error the window is never built, so onDismissed is called
                    // directly to clear dialogShowing and restart the timer state.
                    if (response.containsKey("error")) {
                        BossApi.showError(response);
                        onDismissed();
                    } else {
                        HashMap<String, Object> data = (HashMap<String, Object>)response.get("data");
                        // The boss is updated before its status is checked, so a battle that ended
                        // since the list was drawn goes straight to the victory dialog.
                        BossBattleDialog.this.boss.updateState(data);

                        if (BossBattleDialog.this.boss.getStatus() == BossBattle.FINISHED_STATE || BossBattleDialog.this.boss.getStatus() == BossBattle.BOSS_FIGHT) {
                            BossVictoryDialog.show(BossBattleDialog.this.boss.getId(), String.valueOf(BossBattleDialog.this.boss.getBattleId()), BossBattleDialog.this.boss.getHealth(), new BossVictoryDialog.Callback() {
                                public void onFinished() {
                                    // On this path setupDialog has not run, so dialog is null and
                                    // onDismissed is called directly. The dismiss branch covers
                                    // the case where a window does exist.
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    } else {
                                        onDismissed();
                                    }
                                }
                            });
                        } else {
                            setupDialog(data);
                        }
                    }
                } else {
                    // Non-map replies are treated like a failure, which also clears dialogShowing.
                    onDismissed();
                }
            }
            public void onError()
            {
                onDismissed();
            }
        });


    }

    /**
     * Entry point. The flag is set before posting, so a second call made before the constructor
     * runs is ignored. a(false) here is paired with a(true) in onDismissed.
     */
    public static void show(final BossBattle boss)
    {
        if (!dialogShowing) {
            dialogShowing = true;
            org.cocos2d.c.d.b().a(false);
            org.cocos2d.h.c.h().r();
            org.cocos2d.h.c.h().f().post(new Runnable()
            {
                public void run()
                {
                    new BossBattleDialog(boss);
                }
            });
        }
    }

    /**
     * Shows the bgAlfa overlay on every cell still in cooldownCells, so it marks cells that are
     * cooling down. setupDialog calls it after updateCooldowns, so entries that have already
     * expired are dropped first and get no overlay.
     */
    private void highlightReadyCells()
    {
        for (HashMap<String, Object> data : cooldownCells) {
            int index = CommonUtils.toInt(data.get("index"));
            int line = CommonUtils.toInt(data.get("line"));

            LinearLayout row = (LinearLayout) weaponRows.getChildAt(index);
            View cellView = row.getChildAt(line);
            showCellHighlight(cellView);
        }
    }

    /**
     * Runs on every timer tick. For each tracked cell it reads the weapon's remaining time: at
     * zero or below it hides the countdown and timer icon and queues the entry, otherwise it shows
     * the formatted time. Queued entries then lose their overlay and leave cooldownCells, so a
     * finished cell is touched only once.
     */
    private void updateCooldowns()
    {
        TextView coolDownView;
        ImageView timerImage;
        int index;
        int line;
        View cellView;
        LinearLayout row;

        for (HashMap<String, Object> data : cooldownCells) {
            index = CommonUtils.toInt(data.get("index"));
            line = CommonUtils.toInt(data.get("line"));
            int weaponIndex = CommonUtils.toInt(data.get("weaponIndex"));

            // weaponRows children are the two-cell columns and their children are the cells, so
            // "index" picks the column and "line" picks the cell within it.
            row = (LinearLayout)weaponRows.getChildAt(index);
            cellView = row.getChildAt(line);
            coolDownView = (TextView) cellView.findViewById(R.id.coolDownView);
            timerImage = (ImageView) cellView.findViewById(R.id.timerImage);
            long remaining = boss.getWeapons().get(weaponIndex).getRemainingTime();

            if (remaining <= 0) {
                finishedCells.add(data);
                coolDownView.setVisibility(View.INVISIBLE);
                timerImage.setVisibility(View.INVISIBLE);
            } else {
                coolDownView.setVisibility(View.VISIBLE);
                timerImage.setVisibility(View.VISIBLE);
                coolDownView.setText(IslandUtils.formatDuration((int)remaining));
            }
        }
        if (finishedCells.size() > 0) {
            for (HashMap<String, Object> data : finishedCells) {
                index = CommonUtils.toInt(data.get("index"));
                line = CommonUtils.toInt(data.get("line"));

                row = (LinearLayout)weaponRows.getChildAt(index);
                cellView = row.getChildAt(line);
                hideCellHighlight(cellView);
                cooldownCells.remove(data);
            }

            finishedCells.clear();
        }
    }

    private void showCellHighlight(View cellView)
    {
        ImageView bgAlfaView;

        bgAlfaView = (ImageView)cellView.findViewById(R.id.bgAlfa);

        bgAlfaView.setVisibility(View.VISIBLE);
    }

    private void hideCellHighlight(View cellView)
    {
        ImageView bgAlfaView;

        bgAlfaView = (ImageView)cellView.findViewById(R.id.bgAlfa);

        bgAlfaView.setVisibility(View.GONE);
    }

    /**
     * Refreshes one cell's stock count, greyscale state and cooldown text after its stock or
     * cooldown has changed. Called after an attack and after the resource dialog is confirmed.
     */
    private void updateWeaponCell(String itemId, int index, int line, int weaponIndex)
    {
        LinearLayout linearLayout;
        LinearLayout row;
        TextView countView1;
        ImageView weaponView1;
        ImageView mainBgView1;
        ImageView countBgView1;
        TextView coolDownView;
        View cellView;

        // Returns quietly when the column does not exist, for example when the cell's callback
        // fires after the rows were rebuilt with fewer columns.
        if (weaponRows.getChildCount() < index + 1) {
            return;
        }

        row = (LinearLayout) weaponRows.getChildAt(index);
        linearLayout = row;
        cellView = linearLayout.getChildAt(line);

        countView1 = (TextView)cellView.findViewById(R.id.countView1);
        int itemCount = CommonUtils.toInt(ServiceLocator.getUserProfile().getResourceManager().getResourceCount(itemId));
        countView1.setText(String.valueOf(itemCount));

        weaponView1 = (ImageView)cellView.findViewById(R.id.weaponView1);
        mainBgView1 = (ImageView)cellView.findViewById(R.id.mainBgView1);
        countBgView1= (ImageView)cellView.findViewById(R.id.countBgView1);

        int count = itemCount;
        // With none in stock the icon and its backgrounds get a saturation-0 filter, which turns
        // them grey. Saturation 1 is the identity matrix and restores full colour when stock comes
        // back.
        if (count == 0) {
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
            weaponView1.setColorFilter(filter);
            mainBgView1.setColorFilter(filter);
            countBgView1.setColorFilter(filter);
        } else {
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(1);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
            weaponView1.setColorFilter(filter);
            mainBgView1.setColorFilter(filter);
            countBgView1.setColorFilter(filter);
        }

        coolDownView = (TextView)cellView.findViewById(R.id.coolDownView);
        coolDownView.setText(IslandUtils.formatDuration((int)(boss.getWeapons().get(weaponIndex).getRemainingTime())));
    }

    /**
     * Rebuilds the weapon strip as vertical LinearLayouts of two cells each. With 5 weapons, rows
     * = 2 and extra = 1, so columns hold weapons 0-1 and 2-3, and a third column holds weapon 4
     * alone.
     */
    private void buildWeaponRows()
    {
        LinearLayout row;
        int k;

        // Old cells are removed before rebuilding, but cooldownCells is not cleared here.
        // setupDialog calls this only once, right after the window is created.
        weaponRows.removeAllViews();

        ArrayList<WeaponStats> weapons = boss.getWeapons();
        int rows = weapons.size() / 2;
        int extra = weapons.size() % 2;

        for (int i = 0; i < rows; i ++) {
            row = new LinearLayout(org.cocos2d.h.c.h().b());
            row.setOrientation(LinearLayout.VERTICAL);
            for (int j = 0; j < 2; j ++) {
                k = i * 2 + j;
                row.addView(createWeaponCell(k));
            }
            weaponRows.addView(row);
        }

        if (extra > 0) {
            row = new LinearLayout(org.cocos2d.h.c.h().b());
            row.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < extra; i ++) {
                k = rows * 2 + i;
                row.addView(createWeaponCell(k));
            }
            weaponRows.addView(row);
        }

    }

    /**
     * Inflates one weapon cell and fills in its images, count and click handling. A weapon already
     * on cooldown is also registered in cooldownCells. The returned view is added by
     * buildWeaponRows.
     */
    private View createWeaponCell(int weaponIndex)
    {
        RelativeLayout rl;
        LayoutInflater ltInflater;
        RelativeLayout mainLayout;
        TextView countView1;
       
        ImageView weaponView1;
        ImageView mainBgView1;
        ImageView mainBgGlass;
        ImageView countBgView1;

        ltInflater = (LayoutInflater) org.cocos2d.h.c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rl = (RelativeLayout) ltInflater.inflate(R.layout.weapon_cell, null, false);

        mainLayout = (RelativeLayout)rl.findViewById(R.id.mainLayout1);

        mainLayout.setVisibility(View.VISIBLE);

        weaponView1 = (ImageView)rl.findViewById(R.id.weaponView1);
        mainBgView1 = (ImageView)rl.findViewById(R.id.mainBgView1);
        mainBgGlass = (ImageView)rl.findViewById(R.id.mainBgGlass);

        countBgView1= (ImageView)rl.findViewById(R.id.countBgView1);

        final String weaponId = boss.getWeapons().get(weaponIndex).getId();

        String bgImage = "money1";
        // Weapons with a secondary price above zero get the "money2" background and count plate
        // instead of "money1".
        if ( GameConfig.getItemSecondaryPrice(weaponId) > 0) {
            bgImage = "money2";
        }

        final ImageView bgAlfaView1 = (ImageView)rl.findViewById(R.id.bgAlfa);

        int count = CommonUtils.toInt(ServiceLocator.getUserProfile().getResourceManager().getResourceCount(weaponId));
        if (count == 0) {
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
            weaponView1.setColorFilter(filter);
            mainBgView1.setColorFilter(filter);
            countBgView1.setColorFilter(filter);
        } else {
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(1);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
            weaponView1.setColorFilter(filter);
            mainBgView1.setColorFilter(filter);
            countBgView1.setColorFilter(filter);
        }
        // If any bitmap load or lookup in this block throws, the rest is skipped, including the
        // click listener and images, and the cell is returned as inflated so far.
        try {

            String tmpImage = ServiceLocator.getUserProfile().getResourceManager().getCondIconPath(weaponId);
    
            Bitmap itemIconBitmap2 = ServiceLocator.getAssetLoader().loadBitmap(tmpImage);

            Bitmap bgItemBmp = ServiceLocator.getAssetLoader().loadBitmap("icons/boss/boss_weapon_bg_"+bgImage+".png");
            Bitmap bgGlassBmp = ServiceLocator.getAssetLoader().loadBitmap("icons/boss/boss_weapon_bg_glass.png");
            Bitmap bgCountItemBmp = ServiceLocator.getAssetLoader().loadBitmap("icons/boss/boss_weapon_bg_count_"+bgImage+".png");

            // Weapons are laid out in columns of two cells
            final int index = weaponIndex / 2;
            final int line = weaponIndex - index * 2;

            // The overlay is hidden here and shown later by highlightReadyCells for cells tracked
            // in cooldownCells.
            if (boss.getWeapons().get(weaponIndex).getRemainingTime() > 0) {
                hideCellHighlight(rl);

                HashMap<String,Object> data = new HashMap<String,Object>();
                data.put("index", index);
                data.put("line", line);
                data.put("weaponIndex", weaponIndex);
                cooldownCells.add(data);
            }
            
            WeaponInfoDialog.OnUseListener useListener = new WeaponInfoDialog.OnUseListener()
            {
                @Override
                public void onUse()
                {
                    if (actionInProgress) {
                        return;
                    }

                    // sendAttack sets actionInProgress, so the check above blocks repeat uses
                    // until the server answers. The work below runs only after a successful hit.
                    sendAttack(boss.getWeapons().get(weaponIndex).getDamage(), weaponId, new ActionCallback()
                    {
                        public void onComplete()
                        {
                            // The local stock is decremented and the usage time set to the current
                            // epoch second. This starts the weapon's cooldown, so getRemainingTime
                            // is positive on the next tick.
                            inventory.removeResource(boss.getWeapons().get(weaponIndex).getId(), 1);
                            boss.getWeapons().get(weaponIndex).setUsageTime(System.currentTimeMillis() / 1000);
                            bgAlfaView1.setVisibility(View.VISIBLE);
                            updateWeaponCell(weaponId, index, line, weaponIndex);

                            HashMap<String, Object> data = new HashMap<String, Object>();
                            data.put("index", index);
                            data.put("line", line);
                            data.put("weaponIndex", weaponIndex);
                            // Re-registers the cell so the timer shows its countdown and removes
                            // the overlay when it ends.
                            cooldownCells.add(data);
                        }
                    });
                }
            };

            // After the resource dialog is confirmed, the cell is redrawn so a changed stock count
            // and colour state appear.
            ResourceDialogLauncher.ResourceDialogCallback rdc = new ResourceDialogLauncher.ResourceDialogCallback() {
                @Override
                public void onConfirmed() {
                    updateWeaponCell(weaponId, index, line, weaponIndex);
                }
            };
            
            mainLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (actionInProgress) {
                        return;
                    }

                    SoundManager.playEffect(R.raw.mouse_click);

                    // A click on a cell still cooling down only plays the click sound and does not
                    // open the weapon info.
                    if (boss.getWeapons().get(weaponIndex).getRemainingTime() > 0) {
                        return;
                    }

                    WeaponInfoDialog.show(boss.getWeapons().get(weaponIndex), useListener, rdc);
                }
            });

            weaponView1.setImageBitmap(itemIconBitmap2);
            mainBgView1.setImageBitmap(bgItemBmp);
            countBgView1.setImageBitmap(bgCountItemBmp);
            mainBgGlass.setImageBitmap(bgGlassBmp);

            countView1 = (TextView)rl.findViewById(R.id.countView1);
            countView1.setText(String.valueOf(count));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rl;
    }

    /**
     * Receives the "data" map. It turns the relative "duration" into an absolute endTime: duration
     * 3600 at epoch second 1,000,000 gives 1,003,600, and ten seconds later the countdown reads
     * 3590.
     */
    private void applyStatus(HashMap<String,Object> response)
    {
        endTime = CommonUtils.toInt(response.get("duration")) + (int)(System.currentTimeMillis() / 1000);

        updateRemainingTime();

        // Maximum health comes from the boss's config entry "hp", looked up by the id as a string.
        // It must be set before updateHp so the "current/max" text and the bar scale are correct.
        maxHp = CommonUtils.toInt(((HashMap<String,Object>)GameConfig.getInstance().getBosses().get(String.valueOf(boss.getId()))).get("hp"));

        if (hpProgressBar != null) {
            hpProgressBar.setMax(maxHp);
        }

        if (!this.response.containsKey("error") && this.response.containsKey("data")) {
            // Passes the field, not the parameter, because updateHp expects the whole reply
            // wrapping a "data" map.
            updateHp(this.response);
        }
    }

    /**
     * Loads the glass frame and a boss portrait chosen by battle status: the invite picture during
     * BOSS_FIGHT, the victory picture during FIGHT, and the default picture otherwise. A failed
     * load leaves the bitmap null.
     */
    private void loadAvatars()
    {
        ImageView glassAvatarView;
        Bitmap tmpBitmap;
        Bitmap avatarBitmap;

        glassAvatarView = (ImageView)dialog.findViewById(R.id.npcGlassView);
        npcAvatar = (ImageView)dialog.findViewById(R.id.npcAvatarView);
        try {
            tmpBitmap = ServiceLocator.getAssetLoader().loadBitmap("glassAvatar.png");
        } catch (Exception e) {
            tmpBitmap = null;
        }
        if (tmpBitmap != null) {
            glassAvatarView.setImageBitmap(tmpBitmap);
        }
        String picturePath = null;
        if (boss.getStatus() == BossBattle.BOSS_FIGHT) {
            picturePath = BossManager.getInvitePicture(boss.getId());
        } else if (boss.getStatus() == BossBattle.FIGHT) {
            picturePath = BossManager.getVictoryPicture(boss.getId());
        } else {
            picturePath = BossManager.getPicture(boss.getId());
        }
        try {
            avatarBitmap = ServiceLocator.getAssetLoader().loadBitmap(picturePath);
        } catch (Exception e) {
            avatarBitmap = null;
        }

        if (tmpBitmap != null) {
            npcAvatar.setImageBitmap(avatarBitmap);
        }
    }

    /**
     * Wires the two arrows that step the weapon strip by one column and grey them out at the ends.
     * weaponLayout is the same container as weaponRows, so its children are the weapon columns.
     */
    private void bindWeaponScroll()
    {
        weaponLayout = (LinearLayout)dialog.findViewById(R.id.weaponLinearLayout);
        weaponScrollView = (HorizontalScrollView)dialog.findViewById(R.id.horizontalScrollView);

        arrowLeft = (ImageView)dialog.findViewById(R.id.arrowLeft);
        arrowRight = (ImageView)dialog.findViewById(R.id.arrowRight);

        // Uses half the weapon count, not the column count. With 7 weapons this gives 3 and the
        // arrows are hidden. With 8 weapons it gives 4 and they are shown.
        if (boss.getWeapons().size() / 2 <= 3) {
            arrowLeft.setVisibility(View.INVISIBLE);
            arrowRight.setVisibility(View.INVISIBLE);
        }
        arrowLeft.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                SoundManager.playEffect(R.raw.mouse_click);

                scrollLeft(weaponScrollView);
            }
        });

        arrowRight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SoundManager.playEffect(R.raw.mouse_click);

                scrollRight(weaponScrollView);
            }
        });

        final ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
        // The strip starts at scroll 0, so the left arrow starts grey.
        arrowLeft.setColorFilter(filter);
        weaponScrollView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Re-evaluates the arrow tint on each touch. The end test assumes every column is
                // as wide as the first. With 100 px columns, 6 columns and a 300 px view, scrollX
                // 300 gives 600 >= 600 and greys the right arrow.
                if (weaponLayout.getChildCount() > 0) {
                    if (weaponScrollView.getScrollX() == 0) {
                        arrowLeft.setColorFilter(filter);
                        arrowRight.setColorFilter(null);
                    } else if (weaponScrollView.getScrollX() + weaponScrollView.getWidth()
                        >= weaponLayout.getChildAt(0).getWidth() * weaponLayout.getChildCount()) {
                        arrowLeft.setColorFilter(null);
                        arrowRight.setColorFilter(filter);
                    } else {
                        arrowLeft.setColorFilter(null);
                        arrowRight.setColorFilter(null);
                    }
                }
                // Returning false leaves the touch unconsumed, so the scroll view still scrolls.
                return false;
            }
        });

    }

    /**
     * Builds one ally row with name, damage text and a rank badge. number is the 0-based position
     * in the sorted list and is bumped to a 1-based rank, so the first ally loads
     * boss_fighter_level_1.png.
     */
    private View createAllyCell(HashMap<String, Object> cellData, int number)
    {
        RelativeLayout rl1;
        LayoutInflater ltInflater1;

        ltInflater1 = (LayoutInflater) org.cocos2d.h.c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rl1 = (RelativeLayout) ltInflater1.inflate(R.layout.ally_cell, null, false);

        String companyName = (String)cellData.get("companyName");
        int bossDamage  = CommonUtils.toInt(cellData.get("bossDamage"));

        TextView infoViewNick;
        TextView infoViewDamage;
        ImageView numberBgView;

        infoViewNick = (TextView)rl1.findViewById(R.id.infoViewNick);
        infoViewDamage = (TextView)rl1.findViewById(R.id.infoViewDamage);
        ServiceLocator.getUserProfile().refreshProfile();
        HashMap<String, Object> customBossWindow = BossManager.getCustomWindows(boss.getId());

        // When the boss has a custom "battle_window" without "battle_window_damage_text", the
        // damage view keeps its layout default. The default damage label is used only when there
        // is no custom window at all.
        if (customBossWindow != null && customBossWindow.containsKey("battle_window")) {
            HashMap<String, Object> window = (HashMap<String, Object>) customBossWindow.get("battle_window");
            if (window.containsKey("battle_window_damage_text")) {
                String str = (String) window.get("battle_window_damage_text");
                infoViewDamage.setText(IslandGameController.getLocalizedString(str) + " " + String.valueOf(bossDamage));
            }
        } else {
            infoViewDamage.setText(IslandGameController.getLocalizedStringById(R.string.damage_text) + ": " + String.valueOf(bossDamage));
        }
        infoViewNick.setText(companyName);

        number++;
       
        numberBgView = (ImageView)rl1.findViewById(R.id.numberBgView);
        try {
            numberBgView.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("icons/boss/boss_fighter_level_" + String.valueOf(number) + ".png"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rl1;
    }

    /**
     * Sorts the fighters list in place by "bossDamage", highest first. Damages 50 and 120 put 120
     * first. Ties return 0, and Collections.sort is stable, so tied allies keep the server's
     * order.
     */
    private void sortAllies(ArrayList<HashMap<String, Object>> allies)
    {
        Collections.sort(allies, new Comparator() {
            public int compare(Object left, Object right)
            {
                return compareDamage((HashMap<String,Object>)left, (HashMap<String,Object>)right);
            }

            public int compareDamage(HashMap<String,Object> left, HashMap<String,Object> right)
            {
                int leftDamage = CommonUtils.toInt(left.get("bossDamage"));
                int rightDamage = CommonUtils.toInt(right.get("bossDamage"));

                if (leftDamage != rightDamage) {
                    return rightDamage - leftDamage;
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * Redraws the ally list and the "n of max" caption from boss.getFighters(). Called at setup
     * and after every status refresh or hit.
     */
    private void refreshAllies()
    {
        int number = 0;
        // This counts the cells still on screen from the previous build, because the list is
        // cleared and rebuilt below. setupDialog repeats the same check after its first rebuild.
        if( allyLayout.getChildCount() >= boss.getMaxFighters())
        {
            RelativeLayout rl = (RelativeLayout)dialog.findViewById(R.id.inviteButtonLayout);
            rl.setVisibility(View.GONE);
        }
        else
        {
            RelativeLayout rl = (RelativeLayout)dialog.findViewById(R.id.inviteButtonLayout);
            rl.setVisibility(View.VISIBLE);
        }

        allyText.setText(IslandGameController.getLocalizedStringById(R.string.ally_text) + ": " + String.format(IslandGameController.getLocalizedStringById(R.string.ally_from),
                boss.getFighters().size(),
                boss.getMaxFighters()
        ));

        allyLayout.removeAllViews();

        // The sort changes the boss's own fighter list, so the order persists between refreshes.
        sortAllies(boss.getFighters());

        for (HashMap<String, Object> data : boss.getFighters()) {
            View cell = createAllyCell(data, number);
            allyLayout.addView(cell);
            number++;
        }
    }

    /**
     * Builds and shows the window from the status "data" map. It binds the static controls, then
     * fills avatars, weapons, status, cooldowns and allies in order, sets the dismiss hook, and
     * starts the one-second timer.
     */
    private void setupDialog(HashMap<String, Object> response)
    {
        dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.battle_view);

        weaponRows = (LinearLayout)dialog.findViewById(R.id.weaponLinearLayout);

        hpProgressBar = (ProgressBar) dialog.findViewById(R.id.hpProgressBar);
        allyLayout = (LinearLayout)dialog.findViewById(R.id.inviteFriendLayout);
        inviteButton = (Button)dialog.findViewById(R.id.inviteButton);
        kickImage = (ImageView)dialog.findViewById(R.id.kickImage);
        try {
            Bitmap tmpBitmap = ServiceLocator.getAssetLoader().loadBitmap("brokenGlassAvatar.png");
            kickImage.setImageBitmap(tmpBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        kickImage.setVisibility(View.INVISIBLE);

        inviteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SoundManager.playEffect(R.raw.mouse_click);

                BattleInviteDialog.showDialog(boss.getBattleId());
            }
        });
       
        allyText = (TextView)dialog.findViewById(R.id.allyText);

        // The config lookup uses the raw id here, while applyStatus and updateHp use
        // String.valueOf(id). awards and pictureAward are read once and captured by the
        // reward-preview click.
        HashMap<String,Object> bossTable = (HashMap<String,Object>)GameConfig.getInstance().getBosses().get(boss.getId());
        final ArrayList<HashMap<String,Object>> awards = (ArrayList<HashMap<String,Object>>)bossTable.get("possible_award");

        ImageView remainImage = (ImageView)dialog.findViewById(R.id.remainImage);

        final String pictureAward = String.valueOf(bossTable.get("picture_award"));
        try {
            remainImage.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(pictureAward));
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String chestTitle = IslandGameController.getLocalizedString("boss_" + String.valueOf(boss.getId()) + "_chest_title");
        final String chestDesc = IslandGameController.getLocalizedString("boss_" + String.valueOf(boss.getId()) + "_chest_desc");

        remainImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SoundManager.playEffect(R.raw.mouse_click);

                ChestRewardDialog2.show(chestTitle, chestDesc, pictureAward, awards);
            }
        });


        TextView titleView = (TextView)dialog.findViewById(R.id.titleView);

        ServiceLocator.getUserProfile().refreshProfile();
        HashMap<String, Object> customBossWindow = BossManager.getCustomWindows(boss.getId());

        // With a custom "battle_window", only the texts it names are set, and a missing title key
        // leaves the layout's title. Without one, the boss's own localized title is used.
        if (customBossWindow != null && customBossWindow.containsKey("battle_window")) {
            HashMap<String, Object> window = (HashMap<String, Object>) customBossWindow.get("battle_window");
            if (window.containsKey("battle_window_title")) {
                String battleWindowTitle = (String) window.get("battle_window_title");
                titleView.setText(IslandGameController.getLocalizedString(battleWindowTitle));
            }

            if (window.containsKey("battle_window_public_battle")) {
                String str = (String) window.get("battle_window_public_battle");
                TextView publicText = (TextView) dialog.findViewById(R.id.publicText);
                publicText.setText(IslandGameController.getLocalizedString(str));
            }

            if (window.containsKey("battle_window_weapon_text")) {
                String str = (String) window.get("battle_window_weapon_text");
                TextView weaponTitleView = (TextView) dialog.findViewById(R.id.weaponTitleView);
                weaponTitleView.setText(IslandGameController.getLocalizedString(str));
            }
        } else {
            titleView.setText(IslandGameController.getLocalizedString(boss.getTitle()));
        }

        publicState = boss.getIsPublic();
        publicCheckBox = (CheckBox)dialog.findViewById(R.id.publicCheckBox);

        // Only the battle's owner sees the public toggle. Other users get the layout hidden and no
        // listener.
        if (!boss.getUid().equals(ServiceLocator.getSocialService().getUserId())) {
            dialog.findViewById(R.id.publicLayout).setVisibility(View.GONE);
        } else {
            publicCheckBox.setChecked(publicState != 1);

            publicCheckBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    SoundManager.playEffect(R.raw.mouse_click);

                    // Requests the opposite of the current state: 1 becomes 0 and anything else
                    // becomes 1. The box itself is re-set only from the server reply in
                    // togglePublic.
                    int mode = publicState == 1 ? 0 : 1;
                    togglePublic(mode);
                }
            });
        }
        
        Button infoButton = (Button)dialog.findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                SoundManager.playEffect(R.raw.mouse_click);

                FaqDialog.showBossFaq();
            }
        });
        Button closeButton = (Button)dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                SoundManager.playEffect(R.raw.mouse_click);

                onCloseClicked();
            }
        });

        loadAvatars();
        // bindWeaponScroll runs before buildWeaponRows, so its listeners are in place before cells
        // exist. They query children only at event time.
        bindWeaponScroll();
        buildWeaponRows();
        applyStatus(response);
        // updateCooldowns must follow buildWeaponRows, which fills cooldownCells, and come before
        // highlightReadyCells so expired entries are already dropped.
        updateCooldowns();
        highlightReadyCells();
        refreshAllies();
        if( allyLayout.getChildCount() >= boss.getMaxFighters())
        {
            RelativeLayout rl = (RelativeLayout)dialog.findViewById(R.id.inviteButtonLayout);
            rl.setVisibility(View.GONE);
        }
        else
        {
            RelativeLayout rl = (RelativeLayout)dialog.findViewById(R.id.inviteButtonLayout);
            rl.setVisibility(View.VISIBLE);
        }
        


        // Every way the window closes, whether the close button, a victory callback or the
        // countdown ending, passes through dismiss and so reaches onDismissed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface)
            {
                onDismissed();
            }
        });

        refreshExecutor = new ScheduledThreadPoolExecutor(1);

        // A single background thread fires every 1000 ms after a 1000 ms delay. It only posts the
        // view work rather than touching views on the executor thread.
        refreshExecutor.scheduleAtFixedRate(new Runnable()
        {
            public void run()
            {
                org.cocos2d.h.c.h().f().post(new Runnable()
                {
                    public void run()
                    {
                        updateRemainingTime();
                        
                        secondsCounter++;
                        // After 60 one-second ticks the status is re-queried, which refreshes
                        // health, allies and endTime from the server.
                        if (secondsCounter >= 60) {
                            refreshBoss();
                            secondsCounter = 0;
                        }
                        
                        updateCooldowns();
                    }
                });
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        dialog.show();
    }

    private void reportError(HashMap<String,Object> response)
    {
        BossApi.showError(response);
    }

    private void stopRefreshTimer()
    {
        // shutdownNow stops further ticks. Nulling the field makes a second call a no-op, which
        // matters because this can be reached both from updateRemainingTime's callback and from
        // onDismissed.
        if (refreshExecutor != null) {
            refreshExecutor.shutdownNow();
            refreshExecutor = null;
        }
    }

    /**
     * The close listener also plays the click sound before calling this. The dismiss triggers the
     * dismiss listener, and so onDismissed.
     */
    private void onCloseClicked()
    {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }

    /**
     * Common teardown. It can run more than once, through an error path and the dismiss listener,
     * but the flag check makes s() and saveAll run only once per opening.
     */
    private void onDismissed()
    {
        stopRefreshTimer();
        org.cocos2d.c.d.b().a(true);

        if (dialogShowing) {
            dialogShowing = false;
            org.cocos2d.h.c.h().s();
            ServiceLocator.getGameController().saveAll();
        }
    }
    
    /**
     * Runs on every tick. While the reply holds usable data, it shows the time left until endTime.
     * Once that reaches zero it asks the server for the status, stores a changed status on the
     * boss, and closes the window whatever the answer.
     */
    private void updateRemainingTime()
    {
        if (!response.containsKey("error") && response.containsKey("data")) {
            TextView remainView = (TextView) dialog.findViewById(R.id.remainStaticText);

            // endTime and the current time are both epoch seconds, so the difference is seconds
            // left. An endTime already past gives zero or less and goes to the status request.
            int remain = (int) (endTime - System.currentTimeMillis() / 1000);
            if (remain > 0) {
                String text = IslandUtils.formatDuration(remain);
                remainView.setText(String.format(IslandGameController.getLocalizedStringById(R.string.remain2), text));
            } else {
                fetchBossInfo(new BossApi.Callback() {
                    @Override
                    public void onResult(Object result) {
                        HashMap<String,Object> response = (HashMap<String,Object>)result;
                        if (!response.containsKey("error") && response.containsKey("data")) {
                            HashMap<String, Object> data = (HashMap<String, Object>) response.get("data");
                            int status = CommonUtils.toInt(data.get("status"));
                            if (status != BossBattle.BATTLE_STARTED) {
                                boss.setStatus(status);
                                stopRefreshTimer();
                            }
                        }
                        dialog.dismiss();
                    }

                    public void onError() {
                        dialog.dismiss();
                    }
                });
            }
        }
    }
    
    /**
     * Takes the whole reply and reads "health" from its "data". With "hp_revers" set, the text and
     * bar show damage dealt instead of health left: maxHp 1000 and health 300 show "700/1000" and
     * progress 700, otherwise "300/1000" and 300.
     */
    private void updateHp(HashMap<String,Object> response)
    {
        if (!response.containsKey("error")) {
            HashMap<String,Object> data = (HashMap<String, Object>)response.get("data");
            int currentHp = CommonUtils.toInt(data.get("health"));
            boolean hpRevers = CommonUtils.toBoolean(((HashMap<String,Object>)GameConfig.getInstance().getBosses().get(String.valueOf(boss.getId()))).get("hp_revers"));

            TextView xpCountView = (TextView)dialog.findViewById(R.id.xpCountView);
            if (hpRevers) {
                xpCountView.setText(String.valueOf(maxHp - currentHp) + "/" + String.valueOf(maxHp));
            } else {
                xpCountView.setText(String.valueOf(currentHp) + "/" + String.valueOf(maxHp));
            }
            if (hpProgressBar != null) {
                if (hpRevers) {
                    hpProgressBar.setProgress(maxHp - currentHp);
                } else {
                    hpProgressBar.setProgress(currentHp);
                }
            }
        }
    }
    
    private void fetchBossInfo(BossApi.Callback callback)
    {
        ServiceLocator.getChatService().getBossStatus(boss.getBattleId(), callback);
    }

    /**
     * Periodic re-query. It replaces the stored reply, refreshes the boss, health, allies and
     * endTime, and switches to the victory dialog once the battle leaves the fighting states.
     */
    private void refreshBoss()
    {
        ServiceLocator.getChatService().getBossStatus(boss.getBattleId(), new BossApi.Callback() {
            public void onResult(Object result) {
                if (result instanceof HashMap<?, ?>) {
                    response = (HashMap<String, Object>) result;

                    if (response.containsKey("error")) {
                        BossApi.showError(response);
                    } else {
                        HashMap<String, Object> data = (HashMap<String, Object>) response.get("data");
                        boss.updateState(data);
                        if (data.containsKey("duration")) {
                            // A negative duration is clamped to 0, which sets endTime to now, so
                            // the next tick starts the end-of-battle check.
                            int duration = Math.max(0, CommonUtils.toInt(data.get("duration")));
                            endTime = (int) (System.currentTimeMillis() / 1000 + duration);
                        }
                        updateHp(response);
                        refreshAllies();

                        if (boss.getStatus() == BossBattle.BOSS_FIGHT || boss.getStatus() == BossBattle.FINISHED_STATE) {
                            BossVictoryDialog.show(boss.getId(), String.valueOf(boss.getBattleId()), boss.getHealth(), new BossVictoryDialog.Callback() {
                                public void onFinished() {
                                    dialog.dismiss();
                                }
                            });
                        }
                    }
                }
            }

            public void onError() {
                reportError(null);
            }
        });

    }

    /**
     * Sends one hit with the weapon's damage. actionInProgress stays true until either callback,
     * and the shake animation and drop sound play for any reply, error or not.
     */
    private void sendAttack(int damage, String weaponId, final ActionCallback callback)
    {           
        actionInProgress = true;

        ServiceLocator.getChatService().hitBoss(boss.getId(), boss.getBattleId(), damage, weaponId, new BossApi.Callback() {
            public void onResult(Object result) {
                Animation anim = AnimationUtils.loadAnimation(org.cocos2d.h.c.h().b(), R.anim.shaking);
                npcAvatar.startAnimation(anim);

                SoundManager.playEffect(R.raw.simple_drop);

                HashMap<String,Object> response = (HashMap<String,Object>)result;
                if (!response.containsKey("error")) {
                    HashMap<String,Object> data = (HashMap<String,Object>)response.get("data");
                    boss.updateState(data);
                    updateHp(response);
                    refreshAllies();

                    // The callback runs only for a reply without "error", so stock and cooldown
                    // change only when the server accepted the hit.
                    if (callback != null)
                        callback.onComplete();

                    if (boss.getStatus() == BossBattle.FINISHED_STATE || boss.getStatus() == BossBattle.BOSS_FIGHT) {
                        BossVictoryDialog.show(boss.getId(), String.valueOf(boss.getBattleId()), boss.getHealth(), new BossVictoryDialog.Callback() {
                            public void onFinished() {
                                dialog.dismiss();
                            }
                        });
                    }

                }

                actionInProgress = false;
            }

            public void onError() {
                actionInProgress = false;
            }
        });
    }

    /**
     * Snaps the strip left to a column edge. With 100 px columns, scrollX 250 snaps to 200, while
     * scrollX 200 moves a whole column to 100. Afterwards it greys whichever arrow now sits at an
     * end.
     */
    private void scrollLeft(HorizontalScrollView weaponScrollView)
    {
        int scrollX = weaponScrollView.getScrollX();

        if (weaponLayout.getChildCount() > 0) {
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);

            int cellWidth = weaponLayout.getChildAt(0).getWidth();

            int count = scrollX % cellWidth;
            if (count != 0) {
                weaponScrollView.scrollTo(scrollX - count, weaponScrollView.getScrollY());
            } else if (count == 0 && scrollX != 0) {
                weaponScrollView.scrollTo(scrollX - cellWidth, weaponScrollView.getScrollY());
            }
            if (weaponScrollView.getScrollX() == 0) {
                arrowLeft.setColorFilter(filter);
                arrowRight.setColorFilter(null);
            } else if (weaponScrollView.getScrollX() + weaponScrollView.getWidth()
                    >= cellWidth * weaponLayout.getChildCount()) {
                arrowRight.setColorFilter(filter);
                arrowLeft.setColorFilter(null);
            } else {
                arrowLeft.setColorFilter(null);
                arrowRight.setColorFilter(null);
            }
        }
    }

    /**
     * Sends the public-mode change and shows a wait window until the reply. A successful reply
     * sets publicState and the box from the server's "isPublic", and an error shows the server's
     * message.
     */
    private void togglePublic(final int mode)
    {
        final Resources r = org.cocos2d.h.c.h().b().getResources();
        BossApi.Callback callback = new BossApi.Callback() {
            public void onResult(Object result) {
                hideWaitDialog();

                HashMap<String, Object> response = (HashMap<String, Object>) result;
                if (response != null && !response.containsKey("error")) {
                    HashMap<String, Object> data = (HashMap<String, Object>) response.get("data");

                    publicState = CommonUtils.toInt(data.get("isPublic"));
                    publicCheckBox.setChecked(publicState != 1);
                } else {
                    reportError(response);
                }
            }

            public void onError() {
                hideWaitDialog();
                reportError(null);
            }
        };

        // The request is sent before the wait window opens. Cancelling the window calls
        // updateRetryIndex(true) on this request and closes the window.
        RequestManager.CancellableRequestListener request = ServiceLocator.getChatService().setBossPublic(mode, boss.getBattleId(), callback);
        PendingWindow.PendingWindowCallback pendingWindowCallback = new PendingWindow.PendingWindowCallback() {
            public void onCancelled() {
                request.updateRetryIndex(true);
                hideWaitDialog();
            }
        };
        showWaitDialog(r.getString(R.string.pleaseWaitText), pendingWindowCallback);
    }

    /**
     * Steps the strip right to the next column edge. With 100 px columns, scrollX 250 gives count
     * 50 and moves to 300, and scrollX 200 gives count 100 and also moves to 300. The arrows are
     * then tinted as in scrollLeft.
     */
    private void scrollRight(HorizontalScrollView weaponScrollView)
    {
        int scrollX = weaponScrollView.getScrollX();

        if (weaponLayout.getChildCount() > 0) {
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);

            int cellWidth = weaponLayout.getChildAt(0).getWidth();
            int count = cellWidth - scrollX % cellWidth;
            if (count != 0) {
                weaponScrollView.scrollTo(scrollX + count, weaponScrollView.getScrollY());
            } else if (count == 0 && scrollX != 0) {
                weaponScrollView.scrollTo(scrollX + cellWidth, weaponScrollView.getScrollY());
            }
            if (weaponScrollView.getScrollX() == 0) {
                arrowLeft.setColorFilter(filter);
                arrowRight.setColorFilter(null);
            } else if (weaponScrollView.getScrollX() + weaponScrollView.getWidth()
                    >= cellWidth * weaponLayout.getChildCount()) {
                arrowRight.setColorFilter(filter);
                arrowLeft.setColorFilter(null);
            } else {
                arrowLeft.setColorFilter(null);
                arrowRight.setColorFilter(null);
            }
        }
    }

    /**
     * Closes any wait window already shown first, so at most one is referenced and the field
     * always points to the open one.
     */
    private void showWaitDialog(String message, PendingWindow.PendingWindowCallback callback)
    {
        hideWaitDialog();

        waitDialog = new PendingWindow(callback, message);
    }

    private void hideWaitDialog()
    {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    /**
     * Called by sendAttack only after the server accepts a hit, before the victory check. The
     * weapon cells use it to spend stock and start the cooldown.
     */
    public interface ActionCallback
    {
        public void onComplete();
    }
}
