/*
 * Shows a modal popup that promotes a PvP event and sets its title, two texts, avatar images, an
 * optional reward row and buttons. The static show method sets a guard flag, stops cocos2d touch
 * dispatch, pauses the director and posts the window's construction to the OpenGL view. The
 * constructor stores its arguments in Params and calls createDialog, and createLandScapeDialog
 * reads them back from mParams. Texts and images come from the caller's options if given,
 * otherwise from the event's static "custom_windows"/"accent_window" config, otherwise from
 * defaults. The static showed flag is cleared on dismiss or on initDialogFail so the popup can be
 * opened again.
 */
package com.garsanex.android.island.ui.pvp;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.pvp.PvP;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BonusChestAwardWindow;
import com.garsanex.android.island.ui.InfoWindow;
import com.garsanex.android.island.ui.WindowDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class PvPAccentWindow extends WindowDialog {
    private Params mParams;

    /**
     * Static guard shared by all instances, set before the window exists, so a second show call
     * made while one is pending or open returns at once; only onDialogDismiss and initDialogFail
     * clear it.
     */
    private static boolean showed;

    private static final String DEFAULT_TEXT_1_AVATAR = "avatar_coliseum_pvp.png";
    private static final String DEFAULT_TEXT2_AVATAR = "icons/chests/event_metalchest_01.png";
    private static final String DEFAULT_NPC_AVATAR = "girl_avatar.png";

    /**
     * Options in effect: the caller's map, or one built from static config, or null when neither
     * exists, so every reader checks for null first.
     */
    private HashMap<String, Object> mOptions;

    /**
     * Touch dispatch and the director pause happen right away on the calling thread, while the
     * window itself is built later inside the posted Runnable.
     */
    public static void show(final String _pvpId, final HashMap<String, Object> _options) {
        if (showed)
            return;

        showed = true;
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                new PvPAccentWindow(_pvpId, _options);
            }
        });
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        // Without this reset a failed build would leave showed true and block every later show
        // call.
        showed = false;
    }

    public void createLandScapeDialog() {
        final String _pvpId = mParams._pvpId;
        dialog().setContentView(R.layout.xmas_boss_accent_window);

        mOptions = mParams._options;
        HashMap<String, Object> pvpInfo = (HashMap<String, Object>) StaticInfo.instance().getPvP().get(_pvpId);

        // Static config is consulted only when the caller passed null; a non-null caller map, even
        // an empty one, skips it, so for example options {} shows the default texts even if config
        // defines "text1".
        if (mOptions == null && pvpInfo != null) {
            HashMap<String, Object> customWindows = (HashMap<String, Object>) pvpInfo.get("custom_windows");
            if (customWindows != null) {
                HashMap<String, Object> wind = (HashMap<String, Object>) customWindows.get("accent_window");
                if (wind != null) {
                    mOptions = new HashMap<String, Object>();
                    // Only keys present in the static config are copied, so the defaults below
                    // are used for any missing key.
                    if (wind.get("text1_avatar") != null) mOptions.put("text1_avatar", String.valueOf(wind.get("text1_avatar")));
                    if (wind.get("text2_avatar") != null) mOptions.put("text2_avatar", String.valueOf(wind.get("text2_avatar")));
                    if (wind.get("npc_avatar") != null) mOptions.put("npc_avatar", String.valueOf(wind.get("npc_avatar")));
                    if (wind.get("text1") != null) mOptions.put("text1", String.valueOf(wind.get("text1")));
                    if (wind.get("text2") != null) mOptions.put("text2", String.valueOf(wind.get("text2")));
                }
            }
        }

        ImageView img = (ImageView) dialog().findViewById(R.id.imageView3);
        img.setVisibility(View.INVISIBLE);

        TextView textView2 = (TextView) dialog().findViewById(R.id.textView2);
        TextView textView3 = (TextView) dialog().findViewById(R.id.textView3);

        // Option values for text1 and text2 are string ids resolved through Game.getStringById,
        // not literal text.
        if (mOptions != null && mOptions.containsKey("text1"))
            textView2.setText(Game.getStringById(String.valueOf(mOptions.get("text1"))));
        else
            textView2.setText(Game.getStringById(R.string.accent_default_text_1_pvp_2));

        if (mOptions != null && mOptions.containsKey("text2"))
            textView3.setText(Game.getStringById(String.valueOf(mOptions.get("text2"))));
        else
            textView3.setText(Game.getStringById(R.string.accent_default_text_2_pvp_2));

        // Dismissal by any route, close button or main button, runs this listener, which is the
        // only place the guard is reset and the window discarded.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDialogDismiss();
            }
        });
        // appear() runs only once the dialog is actually on screen, after show() at the end of
        // this method.
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        Button closeButton = (Button) dialog().findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionClose();
            }
        });

        TextView title = (TextView) dialog().findViewById(R.id.titleText);
        title.setText(Game.getStringById(R.string.accent_default_title_pvp_2));

        ImageView avatarText1 = (ImageView) dialog().findViewById(R.id.avatarText1);
        ImageView avatarText2 = (ImageView) dialog().findViewById(R.id.avatarText2);
        ImageView npcGlass = (ImageView) dialog().findViewById(R.id.npcGlassView);
        ImageView npcAvatar = (ImageView) dialog().findViewById(R.id.npcAvatarView);
        final RelativeLayout layoutText2 = (RelativeLayout) dialog().findViewById(R.id.text2Layout);

        // Caller-supplied image names are cast to String while config-derived ones are already
        // Strings; any exception here skips the remaining setImageBitmap calls, but the dialog is
        // still built and shown.
        try {
            Bitmap avatarText1Bitmap = mOptions != null && mOptions.containsKey("text1_avatar") ? ServiceLocator.getContentService().getImage((String) mOptions.get("text1_avatar")) : ServiceLocator.getContentService().getImage(DEFAULT_TEXT_1_AVATAR);
            Bitmap avatarText2Bitmap = mOptions != null && mOptions.containsKey("text2_avatar") ? ServiceLocator.getContentService().getImage((String) mOptions.get("text2_avatar")) : ServiceLocator.getContentService().getImage(DEFAULT_TEXT2_AVATAR);
            Bitmap npcAvatarBitmap = mOptions != null && mOptions.containsKey("npc_avatar") ? ServiceLocator.getContentService().getImage((String) mOptions.get("npc_avatar")) : ServiceLocator.getContentService().getImage(DEFAULT_NPC_AVATAR);
            Bitmap glassAvatarBitmap = ServiceLocator.getContentService().getImage("glassAvatar.png");

            avatarText1.setImageBitmap(avatarText1Bitmap);
            avatarText2.setImageBitmap(avatarText2Bitmap);
            npcGlass.setImageBitmap(glassAvatarBitmap);
            npcAvatar.setImageBitmap(npcAvatarBitmap);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ImageView infoButton = (ImageView) dialog().findViewById(R.id.info);
        // The reward row and info button appear only when the event config has
        // "accent_award_list"; otherwise both are removed from layout with GONE.
        if (pvpInfo == null || !pvpInfo.containsKey("accent_award_list")) {
            layoutText2.setVisibility(View.GONE);
            infoButton.setVisibility(View.GONE);
        } else {
            // Built once here and captured by both click handlers below, so the info button and
            // the chest avatar open the same reward list.
            final ArrayList<BonusDropItem> accentBonusList = Bonus.makeBonus(String.valueOf(pvpInfo.get("accent_award_list"))).apply();

            infoButton.setVisibility(View.VISIBLE);
            layoutText2.setVisibility(View.VISIBLE);

            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SoundSystem.playSound(R.raw.mouse_click);
                    showChestWindow(_pvpId, accentBonusList);
                }
            });

            avatarText2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SoundSystem.playSound(R.raw.mouse_click);
                    showChestWindow(_pvpId, accentBonusList);
                }
            });
        }

        // The main button opens the event's own window when the PvP manager returns an instance
        // for this id, otherwise a generic "colosseum_pvp" info window, and closes this popup in
        // either case.
        Button button = (Button) dialog().findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);
                PvP pvp = ServiceLocator.getPvPManager().getPvP(_pvpId);
                if (pvp != null)
                    pvp.openWindow();
                else
                    InfoWindow.show("colosseum_pvp");

                dialog().dismiss();
            }
        });

        dialog().show();
    }

    /**
     * Holds the constructor arguments for createLandScapeDialog; mParams has to be assigned before
     * createDialog is called or it would still be null when read.
     */
    private class Params {
        public String _pvpId;
        public HashMap<String, Object> _options;

        public Params(final String pvpId, final HashMap<String, Object> options) {
            _pvpId = pvpId;
            _options = options;
        }
    }

    public PvPAccentWindow(String pvpId, HashMap<String, Object> options) {
        mParams = new Params(pvpId, options);
        createDialog();
    }

    /**
     * Header and text string ids are built by appending the event id, so id "5" gives
     * "reward_boldness_pvp_5" and "reward_boldness_text_pvp_5"; the chest image follows the same
     * option-or-default choice as the text2 avatar.
     */
    private void showChestWindow(String pvpId, ArrayList<BonusDropItem> awardBonusList) {
        String header = Game.getStringById("reward_boldness_pvp_" + pvpId);
        String text = Game.getStringById("reward_boldness_text_pvp_" + pvpId);

        BonusChestAwardWindow.show(awardBonusList, header, text, mOptions != null && mOptions.containsKey("text2_avatar") ? (String) mOptions.get("text2_avatar") : DEFAULT_TEXT2_AVATAR, null, Game.getStringById(R.string.buttonCloseText), false);
    }

    private void actionClose() {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    /**
     * Clearing the flag here lets the next show call open a new popup.
     */
    private void onDialogDismiss() {
        showed = false;
        discard();
    }

}
