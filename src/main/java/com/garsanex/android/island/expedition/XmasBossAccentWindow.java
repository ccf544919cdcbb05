/*
 * Shows an expedition-center window with localized texts, avatar and chest images, and an optional
 * reward preview. A static showing flag allows one window at a time: show sets it and makes two
 * calls before posting construction, and onDismissed reverses that once. The reward list is rolled
 * once in the constructor, from the bonus table named in the expedition config, and that same list
 * is shown each time a preview is opened. The main button either sets a flag at a fixed map point
 * on tick 1 or resets the expeditionary center building.
 */
package com.garsanex.android.island.expedition;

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
import com.garsanex.android.island.building.ExpeditionCenter;
import com.garsanex.android.island.dialogs.ChestRewardDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class XmasBossAccentWindow
{
    private Dialog dialog;
    /**
     * Static, so it is shared across instances; it keeps a second window from being built and
     * makes the dismiss cleanup run only once.
     */
    private static boolean showing = false;
    
    /**
     * The flag is set and the two calls are made at once, while the dialog itself is built later
     * on the posted runnable.
     */
    public static void show()
    {
        if (!showing)
        {
            showing = true;
            org.cocos2d.c.d.b().a(false);
            org.cocos2d.h.c.h().r();

            org.cocos2d.h.c.h().f().post(new Runnable() {
                public void run() {
                    new XmasBossAccentWindow();
                }
            });
        }
    }
    
    public XmasBossAccentWindow()
    {
        dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.xmas_boss_accent_window);
        
        ImageView image1 = (ImageView) dialog.findViewById(R.id.imageView3);
        image1.setVisibility(View.INVISIBLE);
        
        TextView text2 = (TextView) dialog.findViewById(R.id.textView2);
        TextView text3 = (TextView) dialog.findViewById(R.id.textView3);
        
        text2.setText(IslandGameController.getLocalizedStringById(R.string.accent_default_exp_accent_text_1));
        text3.setText(IslandGameController.getLocalizedStringById(R.string.accent_default_exp_accent_text_2));
        
        // Any dismissal, from either button or from back, goes through onDismissed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                onDismissed();
            }
        });
        
        Button button1 = (Button) dialog.findViewById(R.id.closeButton);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                close();
            }
        });

        TextView txt=  (TextView)dialog.findViewById(R.id.titleText);
        txt.setText(IslandGameController.getLocalizedStringById(R.string.accent_default_exp_accent_title));

        final ImageView avatarText1 = (ImageView)dialog.findViewById(R.id.avatarText1);
        final ImageView avatarText2 = (ImageView)dialog.findViewById(R.id.avatarText2);
        final ImageView npcGlassView = (ImageView)dialog.findViewById(R.id.npcGlassView);
        final ImageView npcAvatarView = (ImageView)dialog.findViewById(R.id.npcAvatarView);
        final RelativeLayout text2RelativeLayout = (RelativeLayout)dialog.findViewById(R.id.text2Layout);
        // All four loads come before any image is set, so if one load throws, none of the four
        // images is set and the exception is only printed.
        try {

            Bitmap b = ServiceLocator.getAssetLoader( ).loadBitmap( "avatar_exp_center_circle.png" );

            Bitmap b2 = ServiceLocator.getAssetLoader( ).loadBitmap("icons/chests/event_metalchest_01.png");

            Bitmap b3 = ServiceLocator.getAssetLoader( ).loadBitmap("girlAvatar.png");

            Bitmap b4 = ServiceLocator.getAssetLoader( ).loadBitmap("glassAvatar.png");

            avatarText1.setImageBitmap( b );
            avatarText2.setImageBitmap( b2 );
            npcGlassView.setImageBitmap( b4 );
            npcAvatarView.setImageBitmap( b3 );
        }
        catch(Exception E) {
            E.printStackTrace();
        }

        final  ImageView infoImageView=  (ImageView)dialog.findViewById(R.id.info);

        HashMap<String, Object> expeditionInfo = GameConfig.getInstance().getExpeditionCenter();
        // Without an "accent_award_list" key, the second text block and the info icon are hidden
        // and no preview handler is attached.
        if(expeditionInfo != null && expeditionInfo.containsKey("accent_award_list")) {
            // rollDefault runs once here; both click handlers below capture this list, so repeated
            // previews show the same rewards.
            final ArrayList<RewardItem> rewardItemList = BonusTable.loadByName(String.valueOf(expeditionInfo.get("accent_award_list"))).rollDefault();

            infoImageView.setVisibility( View.VISIBLE);
            text2RelativeLayout.setVisibility( View.VISIBLE);

            infoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundManager.playEffect(R.raw.mouse_click);
                    showAwardList(rewardItemList);
                }
            });

            avatarText2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundManager.playEffect(R.raw.mouse_click);
                    showAwardList(rewardItemList);
                }
            });

        } else {
            text2RelativeLayout.setVisibility( View.GONE);
            infoImageView.setVisibility( View.GONE);
        }

        // Dismisses before acting, so onDismissed has already run when the flag or reset call
        // happens.
        Button closeTutorialBtn = (Button) dialog.findViewById(R.id.button);
        closeTutorialBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
                
                // On tick 1 a flag is placed at the fixed point (-1200, -550); on any later tick
                // the expeditionary center is looked up by name and reset, and nothing happens if
                // it is not found.
                if (ServiceLocator.getGameController().getTick() == 1)
                {
                    ServiceLocator.getGameController().setFlag(false, org.cocos2d.m.d.a(-1200.0F, -550.0F));
                }
                else {
                    ExpeditionCenter expCenter = (ExpeditionCenter) ServiceLocator.getMapController().getBuildingManager().findByName("expeditionary_center");
                    if (expCenter !=  null)
                        expCenter.onReset();
                }
            }
        });
        
        dialog.show();
    } 

    /**
     * Opens a chest reward dialog for the rolled items, using the same chest icon as avatarText2,
     * no chest background and fromTrader false.
     */
    private void showAwardList( ArrayList<RewardItem> rewardItemList) {

        String title= IslandGameController.getLocalizedString("reward_boldness_pvp_2");
        String messageTxt= IslandGameController.getLocalizedString("reward_boldness_chest_expedition");
        String iconFilename = "icons/chests/event_metalchest_01.png";
        String iconChestBack = null;
        String buttonText = IslandGameController.getLocalizedStringById(R.string.buttonCloseText);
        boolean fromTrader = false;

        ChestRewardDialog.show(rewardItemList, title,  messageTxt,  iconFilename,
                iconChestBack, buttonText, fromTrader);

    }

    private void close() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }
    
    /**
     * The call before the guard runs on every dismissal; the guarded part runs only while showing
     * is still true, so it happens once per shown window.
     */
    private void onDismissed()
    {
        org.cocos2d.c.d.b().a(true);
        if (showing)
        {
            showing = false;
            org.cocos2d.h.c.h().s();
        }
    }

}
