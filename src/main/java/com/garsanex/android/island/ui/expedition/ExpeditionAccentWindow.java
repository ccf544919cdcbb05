/*
 * Shows a popup that invites the player to the expedition center and, when the static expedition
 * center data has an accent award list, lets them preview those awards in a chest window. show()
 * uses a static flag to refuse a second window, turns off cocos2d touch dispatch, pauses the
 * director, and creates the window through the OpenGL view's post, which on Android runs it on the
 * UI thread. The flag is cleared again only in initDialogFail and on dismiss, so until one of
 * those runs every further show() call returns at once. The yes button either switches the map to
 * index 0 or, if already there, opens the expedition building.
 */
package com.garsanex.android.island.ui.expedition;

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
import com.garsanex.android.island.buildings.ExpeditionsBuilding;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BonusChestAwardWindow;
import com.garsanex.android.island.ui.WindowDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;

public class ExpeditionAccentWindow extends WindowDialog {

    /**
     * Set from the moment show() accepts a request until the dialog fails to build or is
     * dismissed. It is static, so one flag covers every instance.
     */
    private static boolean showed = false;
    private static final String DEFAULT_TEXT_1_AVATAR = "avatar_exp_center_circle.png";
    private static final String DEFAULT_TEXT2_AVATAR = "icons/chests/event_metalchest_01.png";
    private static final String DEFAULT_NPC_AVATAR = "girlAvatar.png";

    public static void show() {
        if (showed) {
            return;
        }
        showed = true;
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();
        // The window is built inside post, so its views are created on the UI thread rather than
        // on the caller's thread.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new ExpeditionAccentWindow();
            }
        });
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        // Cleared here so that a failed build does not leave show() blocked for good.
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        // Reuses this layout and hides one of its images.
        dialog().setContentView(R.layout.xmas_boss_accent_window);
        ((ImageView) dialog().findViewById(R.id.imageView3)).setVisibility(View.INVISIBLE);

        TextView text1view = (TextView) dialog().findViewById(R.id.textView2);
        TextView text2view = (TextView) dialog().findViewById(R.id.textView3);

        text1view.setText(Game.getStringById(R.string.accent_default_exp_accent_text_1));
        text2view.setText(Game.getStringById(R.string.accent_default_exp_accent_text_2));

        // Every dismissal goes through onDialogDismiss, which clears the static flag and discards
        // the window.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog1) {
                onDialogDismiss();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        Button buttonClose = (Button) dialog().findViewById(R.id.closeButton);

        buttonClose.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionClose();
            }
        });

        TextView titleText = (TextView) dialog().findViewById(R.id.titleText);
        titleText.setText(Game.getStringById(R.string.accent_default_exp_accent_title));

        final ImageView avatarImage1 = (ImageView) dialog().findViewById(R.id.avatarText1);
        final ImageView avatarImage2 = (ImageView) dialog().findViewById(R.id.avatarText2);
        ImageView glass = (ImageView) dialog().findViewById(R.id.npcGlassView);
        ImageView id = (ImageView) dialog().findViewById(R.id.npcAvatarView);
        final RelativeLayout text2Layout = (RelativeLayout) dialog().findViewById(R.id.text2Layout);

        // All four images load before any is assigned, so a failure while loading any of them
        // skips all four setImageBitmap calls; the error is only printed.
        try {
            Bitmap image1 = ServiceLocator.getContentService().getImage(DEFAULT_TEXT_1_AVATAR);
            Bitmap image2 = ServiceLocator.getContentService().getImage(DEFAULT_TEXT2_AVATAR);
            Bitmap mell = ServiceLocator.getContentService().getImage(DEFAULT_NPC_AVATAR);
            Bitmap glassImage = ServiceLocator.getContentService().getImage("glassAvatar.png");
            avatarImage1.setImageBitmap(image1);
            avatarImage2.setImageBitmap(image2);
            glass.setImageBitmap(glassImage);
            id.setImageBitmap(mell);

        } catch (Exception e) {
            e.printStackTrace();
        }
        final ImageView info = (ImageView) dialog().findViewById(R.id.info);
        // The map may be null, and then the award section is hidden.
        final HashMap<String, Object> center = StaticInfo.instance().getExpeditionCenter();
        final ArrayList<BonusDropItem> accentBonusList;

        // The award row and the info icon appear only when the map exists and holds the key;
        // otherwise both are GONE and no click handlers are attached to them.
        if (center != null && center.containsKey("accent_award_list")) {
            // String.valueOf gives the text "null" when the key is present but maps to null.
            final String awards = String.valueOf(center.get("accent_award_list"));
            final Bonus bonus1 = Bonus.makeBonus(awards);
            final Bonus bonus2 = bonus1;
            // The award list is computed once, while the window is built, and the same list is
            // shared by both click handlers below.
            accentBonusList = bonus2.apply();

            info.setVisibility(View.VISIBLE);
            text2Layout.setVisibility(View.VISIBLE);

            info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundSystem.playSound(R.raw.mouse_click);
                    showChestWindow(accentBonusList);
                }
            });

            avatarImage2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundSystem.playSound(R.raw.mouse_click);
                    showChestWindow(accentBonusList);
                }
            });
        } else {
            text2Layout.setVisibility(View.GONE);
            info.setVisibility(View.GONE);
        }

        final Button yesButton = (Button) dialog().findViewById(R.id.button);

        yesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                dialog().dismiss();
                // On any map index other than 0, the game switches to part 0 with a fixed point.
                // On index 0 it looks up the building by key and opens it only if it exists.
                if (ServiceLocator.getGameService().getCurrentMapIndex() != 0) {
                    ServiceLocator.getGameService().switchIslandPartAutoRenewSecondIslandGl(0, false, CGPoint.make(-1200.0f, -550.0f));
                } else {
                    ExpeditionsBuilding building = (ExpeditionsBuilding) ServiceLocator.getMap().getBuildings().get("expeditionary_center");

                    if (building != null)
                        building.onClick();
                }
            }
        });

        // Showing the dialog fires the show listener, which calls appear().
        dialog().show();
    }

    public ExpeditionAccentWindow() {
        createDialog();
    }

    /**
     * Opens the chest window with the given awards, two localized texts, the chest icon path, a
     * null argument, the close-button text and false.
     */
    private void showChestWindow(ArrayList<BonusDropItem> awards) {
        BonusChestAwardWindow.show(awards,
                Game.getStringById("reward_boldness_pvp_2"),
                Game.getStringById("reward_boldness_chest_expedition"),
                "icons/chests/event_metalchest_01.png", null,
                Game.getStringById(R.string.buttonCloseText), false);
    }

    /**
     * Only dismisses; clearing the flag and discarding follow through the dismiss listener.
     */
    private void actionClose() {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    private void onDialogDismiss() {
        showed = false;
        discard();
    }
}
