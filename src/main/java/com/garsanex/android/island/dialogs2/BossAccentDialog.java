/*
 * Shows a boss introduction window with two text lines, three avatar images, an optional reward
 * preview and an open button that opens the boss. Text keys and avatar paths come from the
 * customData passed to show. When that is null, they come from the boss config under
 * "custome_windows" then "accent_window". If the boss config has "accent_award_list", a reward
 * list is rolled once during construction and shown through ChestRewardDialog whenever the info
 * button or second avatar is tapped. A static flag allows one window at a time and is cleared in
 * onDismissed, which also makes the matching calls for those made in show.
 */
package com.garsanex.android.island.dialogs2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.boss.BossBattle;
import com.garsanex.android.island.dialogs.ChestRewardDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class BossAccentDialog {
    /**
     * Static and shared across instances. It is set in show and cleared only in onDismissed.
     */
    private static boolean isActive = false;
    private Dialog dialog;
    private HashMap<String, Object> customData;

    /**
     * A call while a window is open is ignored. The a(false) and r() calls made here are matched
     * by a(true) and s() in onDismissed.
     */
    public static void show(final String bossId, final HashMap<String, Object> customData) {
        if(isActive) {
            return;
        }

        isActive = true;
        org.cocos2d.c.d.b().a(false);
        org.cocos2d.h.c.h().r();
        org.cocos2d.h.c.h().f().post(new Runnable() {
            @Override
            public void run() {
                new BossAccentDialog(bossId, customData);
            }
        });
    }

    public BossAccentDialog(final String bossId, HashMap<String, Object> customData) {
        dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.xmas_boss_accent_window);

        this.customData = customData;
        // bossInfo is null for an unknown id. That hides the reward section below and skips the
        // config fallback.
        HashMap<String, Object> bossInfo = (HashMap<String, Object>) GameConfig.getInstance().getBosses().get(bossId);
        // The config fallback applies only when the caller passed null. A non-null caller map is
        // used as is, even if it lacks some keys.
        if (this.customData == null && bossInfo != null) {
            HashMap<String, Object> tmpCustomData = (HashMap<String, Object>) bossInfo.get("custome_windows");
            if (tmpCustomData != null) {
                tmpCustomData = (HashMap<String, Object>) tmpCustomData.get("accent_window");
                if (tmpCustomData != null) {
                    this.customData = new HashMap<>();
                    // Only entries present in the config are copied, so a missing one fails the
                    // containsKey checks below and the defaults are used.
                    if (tmpCustomData.get("text1_avatar") != null) this.customData.put("text1_avatar", String.valueOf(tmpCustomData.get("text1_avatar")));
                    if (tmpCustomData.get("text2_avatar") != null) this.customData.put("text2_avatar", String.valueOf(tmpCustomData.get("text2_avatar")));
                    if (tmpCustomData.get("npc_avatar") != null) this.customData.put("npc_avatar", String.valueOf(tmpCustomData.get("npc_avatar")));
                    if (tmpCustomData.get("text1") != null) this.customData.put("text1", String.valueOf(tmpCustomData.get("text1")));
                    if (tmpCustomData.get("text2") != null) this.customData.put("text2", String.valueOf(tmpCustomData.get("text2")));
                }
            }
        }

        // Only boss id "2" keeps imageView3 visible. Every other id hides it but keeps its space,
        // because it uses INVISIBLE rather than GONE.
        if(!bossId.equals("2")) {
            ImageView snowmenImage = (ImageView) dialog.findViewById(R.id.imageView3);
            snowmenImage.setVisibility(View.INVISIBLE);
        }

        TextView textView2 = (TextView) dialog.findViewById(R.id.textView2);
        TextView textView3 = (TextView) dialog.findViewById(R.id.textView3);

        // When a key is absent, the layout's own text stays in the view.
        if(this.customData != null && this.customData.containsKey("text1")) {
            textView2.setText(IslandGameController.getLocalizedString(String.valueOf(this.customData.get("text1"))));
        }
        if(this.customData != null && this.customData.containsKey("text2")) {
            textView3.setText(IslandGameController.getLocalizedString(String.valueOf(this.customData.get("text2"))));
        }

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                onDismissed();
            }
        });

        Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        TextView dialogTitle = (TextView) dialog.findViewById(R.id.titleText);
        dialogTitle.setText(IslandGameController.getLocalizedStringById(R.string.save_and_help));

        ImageView avatarText1 = (ImageView) dialog.findViewById(R.id.avatarText1);
        ImageView avatarText2 = (ImageView) dialog.findViewById(R.id.avatarText2);
        ImageView npcGlassView = (ImageView) dialog.findViewById(R.id.npcGlassView);
        ImageView npcAvatarView = (ImageView) dialog.findViewById(R.id.npcAvatarView);
        RelativeLayout text2Layout = (RelativeLayout) dialog.findViewById(R.id.text2Layout);
        // One try covers all four loads. If any load or String cast throws, no image is set at
        // all, and the exception is only printed.
        try {
            Bitmap irc;
            Bitmap khi;
            Bitmap workers;

            // The values are cast to String here. Config-sourced values were already turned into
            // strings by String.valueOf. Caller-supplied values of another type throw and land in
            // the catch.
            if(null != this.customData && this.customData.containsKey("text1_avatar")) {
                irc = ServiceLocator.getAssetLoader().loadBitmap((String)this.customData.get("text1_avatar"));
            } else {
                irc = ServiceLocator.getAssetLoader().loadBitmap("avatar_xmasboss_circle.png");
            }
            if(null != this.customData && this.customData.containsKey("text2_avatar")) {
                khi = ServiceLocator.getAssetLoader().loadBitmap((String)this.customData.get("text2_avatar"));
            } else {
                khi = ServiceLocator.getAssetLoader().loadBitmap("icons/chests/event_metalchest_01.png");
            }
            if(null != this.customData && this.customData.containsKey("npc_avatar")) {
                workers = ServiceLocator.getAssetLoader().loadBitmap((String)this.customData.get("npc_avatar"));
            } else {
                workers = ServiceLocator.getAssetLoader().loadBitmap("girl_avatar_xmas.png");
            }
            Bitmap npcGlass =  ServiceLocator.getAssetLoader().loadBitmap("glassAvatar.png");
            avatarText1.setImageBitmap(irc);
            avatarText2.setImageBitmap(khi);
            npcGlassView.setImageBitmap(npcGlass);
            npcAvatarView.setImageBitmap(workers);

        } catch (Exception e) {
            e.printStackTrace();
        }

        final ImageView infoButton = (ImageView) dialog.findViewById(R.id.info);

        // Without an award list, the second text row and the info button are removed from the
        // layout. The second avatar then has no click handler.
        if(null == bossInfo || !bossInfo.containsKey("accent_award_list")) {
            text2Layout.setVisibility(View.GONE);
            infoButton.setVisibility(View.GONE);
        } else {
            // The roll happens once per window. Every tap shows the same rewardData, and reopening
            // the window rolls again.
            BonusTable bonus = BonusTable.loadByName(String.valueOf(bossInfo.get("accent_award_list")));
            ArrayList<RewardItem> awards = bonus.rollDefault();
            final ArrayList<RewardItem> rewardData = new ArrayList<>();
            // The awards are copied into a final list so the click listeners can capture them.
            for(RewardItem award: awards) {
                rewardData.add(award);
            }
            infoButton.setVisibility(View.VISIBLE);
            text2Layout.setVisibility(View.VISIBLE);

            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SoundManager.playEffect(R.raw.mouse_click);
                    showRewards(bossId, rewardData);
                }
            });
            avatarText2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SoundManager.playEffect(R.raw.mouse_click);
                    showRewards(bossId, rewardData);
                }
            });
        }

        // The boss is opened only if the manager finds it by this id. The window dismisses either
        // way.
        final Button openButton = (Button)dialog.findViewById(R.id.button);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                BossBattle boss = ServiceLocator.getUserProfile().getBossManager().getBoss((Object) bossId);
                if (null != boss) {
                    boss.open();
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The localized keys are built from the boss id, so id "2" reads "reward_boldness_boss_2" and
     * "reward_boldness_text_boss_2". The chest icon follows the text2_avatar override when
     * present, so it matches the second avatar.
     */
    private void showRewards(String bossId, ArrayList<RewardItem> rewards) {
        String bossTitle = IslandGameController.getLocalizedString("reward_boldness_boss_" + bossId);
        String bossDescription = IslandGameController.getLocalizedString("reward_boldness_text_boss_" + bossId);
        String iconName = "icons/chests/event_metalchest_01.png";
        if(customData != null && customData.containsKey("text2_avatar")) {
            iconName =  (String) customData.get("text2_avatar");
        }
        String closeText = IslandGameController.getLocalizedStringById(R.string.buttonCloseText);
        ChestRewardDialog.show(rewards, bossTitle, bossDescription,
                iconName, null, closeText,
                false);
    }

    private void close() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }

    /**
     * a(true) runs on every dismissal. The flag reset and s() run only while isActive is still
     * true.
     */
    private void onDismissed() {
        org.cocos2d.c.d.b().a(true);
        if (isActive) {
            isActive = false;
            org.cocos2d.h.c.h().s();
        }
    }
}
