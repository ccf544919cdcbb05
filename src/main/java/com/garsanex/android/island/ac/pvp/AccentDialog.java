/*
 * Shows a pre-battle popup for one PvP arena. It has two text lines with avatars, an NPC portrait,
 * an optional reward preview, and an accept button that opens the arena's join dialog or the
 * colosseum info window. show checks the static isShowing flag, calls d.b().a(false) and
 * c.h().r(), and posts the construction. onClosed runs from the dismiss listener on every close
 * path, undoes both calls and clears the flag. Content comes from the caller's map, or else from
 * the arena's config entry, with a built-in default for each missing key.
 */
package com.garsanex.android.island.ac.pvp;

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
import com.garsanex.android.island.dialogs.BuildingInfoWindow;
import com.garsanex.android.island.dialogs.ChestRewardDialog;
import com.garsanex.android.island.pvp.PvpBattle;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

import java.util.ArrayList;
import java.util.HashMap;

public class AccentDialog {
    private Dialog dialog;
    /**
     * Static guard. show sets it and onClosed clears it, so further show calls are ignored until
     * the popup is dismissed.
     */
    private static boolean isShowing = false;
    /**
     * Text and avatar keys for this popup. They are kept after construction so showRewards can
     * reuse the text2_avatar image. Null means every default is used.
     */
    private HashMap <String, Object> customData;


    public static void show(final String arenaKey, final HashMap<String, Object> customData) {
        if (isShowing) {
            return;
        } else {
            isShowing = true;
        }
        // These two calls are paired with the ones in onClosed. Construction itself is posted
        // through c.h().f() and does not run within this call.
        d.b().a(false);
        c.h().r();

        c.h().f().post(new Runnable() {

            @Override
            public void run() {
                new AccentDialog(arenaKey, customData);
            }
        });
    }

    public AccentDialog(final String arenaKey, HashMap<String, Object> data) {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);

        dialog.setContentView(R.layout.xmas_boss_accent_window);

        customData = data;
        // arenaData is null when arenaKey has no entry in the PvP arena config. In that case the
        // popup uses only caller data and defaults, and the reward preview is hidden.
        HashMap <String, Object> arenaData = (HashMap<String, Object>) GameConfig.getInstance().getPvpArena().get(arenaKey);

        // Caller data takes precedence. Config is read only when no data was passed. Only keys
        // present in accent_window are put, so the defaults below are used for any missing key.
        if (customData == null && arenaData != null) {
            HashMap<String, Object> windowsList = (HashMap<String, Object>) arenaData.get("custom_windows");
            if (windowsList != null) {
                HashMap<String, Object> accentList = (HashMap<String, Object>) windowsList.get("accent_window");
                if (accentList != null) {
                    customData = new HashMap<String, Object>();
                    if (accentList.get("text1_avatar") != null) customData.put("text1_avatar", String.valueOf(accentList.get("text1_avatar")));
                    if (accentList.get("text2_avatar") != null) customData.put("text2_avatar", String.valueOf(accentList.get("text2_avatar")));
                    if (accentList.get("npc_avatar") != null) customData.put("npc_avatar", String.valueOf(accentList.get("npc_avatar")));
                    if (accentList.get("text1") != null) customData.put("text1", String.valueOf(accentList.get("text1")));
                    if (accentList.get("text2") != null) customData.put("text2", String.valueOf(accentList.get("text2")));
                }
            }
        }
        final ImageView boss = (ImageView) dialog.findViewById(R.id.imageView3);
        // Set to invisible unconditionally; nothing else in this class makes it visible.
        boss.setVisibility(View.INVISIBLE);

        final TextView text1View = (TextView) dialog.findViewById(R.id.textView2);
        final TextView text2View = (TextView) dialog.findViewById(R.id.textView3);

        // Stored values are localization keys, not display text: the key is passed to
        // getLocalizedString, and a missing key falls back to a fixed string resource.
        if (customData != null && customData.containsKey("text1")) {
            String text1 = IslandGameController.getLocalizedString(String.valueOf(customData.get("text1")));
            text1View.setText(text1);
        } else {
            text1View.setText(IslandGameController.getLocalizedStringById(R.string.accent_default_text_1_pvp_2));
        }

        if (customData != null && customData.containsKey("text2")) {
            String text2 = IslandGameController.getLocalizedString(String.valueOf(customData.get("text2")));
            text2View.setText(text2);
        } else {
            text2View.setText(IslandGameController.getLocalizedStringById(R.string.accent_default_text_2_pvp_2));
        }

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AccentDialog.this.onClosed();
            }
        });

        Button closeBtn = (Button) dialog.findViewById(R.id.closeButton);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        TextView title = (TextView) dialog.findViewById(R.id.titleText);
        title.setText(IslandGameController.getLocalizedStringById(R.string.accent_default_title_pvp_2));

        ImageView avatarText1 = (ImageView)dialog.findViewById(R.id.avatarText1);
        ImageView avatarText2 = (ImageView)dialog.findViewById(R.id.avatarText2);
        ImageView npcGlassAvatar = (ImageView)dialog.findViewById(R.id.npcGlassView);
        ImageView npcAvatar = (ImageView)dialog.findViewById(R.id.npcAvatarView);
        RelativeLayout text2Layout = (RelativeLayout) dialog.findViewById(R.id.text2Layout);
        // All four bitmaps are loaded before any view is set. A failed load, or a
        // ClassCastException from a non-String caller value, is caught below and leaves all four
        // image views as the layout defines them.
        try{
            //получение аватарок
            Bitmap a1 = customData != null && customData.containsKey("text1_avatar")
                    ? ServiceLocator.getAssetLoader().loadBitmap((String)customData.get("text1_avatar"))
                    : ServiceLocator.getAssetLoader().loadBitmap("avatar_coliseum_pvp.png");
            Bitmap a2 = customData != null && customData.containsKey("text2_avatar")
                    ? ServiceLocator.getAssetLoader().loadBitmap((String)customData.get("text2_avatar"))
                    : ServiceLocator.getAssetLoader().loadBitmap("icons/chests/event_metalchest_01.png");
            Bitmap npcA = customData != null && customData.containsKey("npc_avatar")
                    ? ServiceLocator.getAssetLoader().loadBitmap((String)customData.get("npc_avatar"))
                    : ServiceLocator.getAssetLoader().loadBitmap("girl_avatar.png");
            // The glass overlay image is fixed and cannot be configured.
            Bitmap glassA = ServiceLocator.getAssetLoader().loadBitmap("glassAvatar.png");
            avatarText1.setImageBitmap(a1);
            avatarText2.setImageBitmap(a2);
            npcGlassAvatar.setImageBitmap(glassA);
            npcAvatar.setImageBitmap(npcA);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        final ImageView infoBtn = (ImageView) dialog.findViewById(R.id.info);
        if (arenaData != null && arenaData.containsKey("accent_award_list")) {
            // The table is rolled once, here. Every tap on the info button or the chest avatar
            // therefore shows the same rewards for as long as this popup exists.
            final ArrayList<RewardItem> rollResult = BonusTable.loadByName(String.valueOf(arenaData.get("accent_award_list"))).rollDefault();
            infoBtn.setVisibility(View.VISIBLE);
            text2Layout.setVisibility(View.VISIBLE);
            infoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundManager.playEffect(R.raw.mouse_click);
                    showRewards(arenaKey, rollResult);

                }
            });
            // The second avatar is another way to open the same reward preview.
            avatarText2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundManager.playEffect(R.raw.mouse_click);
                    showRewards(arenaKey, rollResult);

                }
            });
        }
        else {
            // With no award list, the second text row and the info button are removed from the
            // layout (GONE), not just made invisible.
            text2Layout.setVisibility(View.GONE);
            infoBtn.setVisibility(View.GONE);
        }


        Button acceptButton = (Button) dialog.findViewById(R.id.button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                // The battle is looked up when the button is clicked. If there is none for this
                // arena, the colosseum building info opens instead. Either way the popup is then
                // dismissed, which runs onClosed.
                PvpBattle battle = ServiceLocator.getPvpManager().getBattle(arenaKey);
                if (battle != null) {
                    battle.showJoinDialog();
                } else {
                    BuildingInfoWindow.showInfo("colosseum_pvp");
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }
    /**
     * Builds the preview title and body from keys ending in arenaKey. For example, arenaKey
     * "arena1" gives "reward_boldness_pvp_arena1" and "reward_boldness_text_pvp_arena1". It reuses
     * this popup's chest avatar, with the same default the constructor uses.
     */
    private void showRewards(String arenaKey, ArrayList<RewardItem> rollResult) {
        String boldnessTitle = IslandGameController.getLocalizedString("reward_boldness_pvp_" + arenaKey);
        String boldnessText = IslandGameController.getLocalizedString("reward_boldness_text_pvp_" + arenaKey);
        String avatar = customData!= null && customData.containsKey("text2_avatar")
        ? (String) customData.get("text2_avatar")
        : "icons/chests/event_metalchest_01.png";

        ChestRewardDialog.show(rollResult, boldnessTitle, boldnessText, avatar, null, IslandGameController.getLocalizedStringById(R.string.buttonCloseText),false);
    }
    /**
     * Plays the click sound and dismisses; the dismiss listener then runs onClosed.
     */
    private void close() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }

    /**
     * d.b().a(true) runs on every dismissal. The flag reset and c.h().s() run only while isShowing
     * is set, so a popup built by calling the constructor directly, without show, skips them.
     */
    private void onClosed() {
        d.b().a(true);

        if (isShowing)
        {
            isShowing = false;
            c.h().s();
        }
    }

}
