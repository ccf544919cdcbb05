/*
 * Offers a small menu with achievements and leaderboard buttons, shown only when the Amazon
 * GameCircle client instance exists. showDialog runs on the OpenGL view's queue and either builds
 * the window or shows a warning alert. Inside the window, every button plays a click and dismisses
 * the dialog, and dismissal discards the window.
 */
package com.garsanex.android.island.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.amazon.ags.api.AmazonGamesClient;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;

import org.cocos2d.nodes.CCDirector;

public class GameCircleWindow extends WindowDialog {
    /**
     * The client check runs inside the queued runnable, so the decision uses the instance that
     * exists when it runs, not when showDialog was called.
     */
    public static void showDialog() {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                CCDirector CCDir = CCDirector.sharedDirector();
                Activity activity = CCDir.getActivity();
                AmazonGamesClient agsClient = AmazonGamesClient.getInstance();
                if (agsClient != null) {
                    new GameCircleWindow();
                } else {
                    // Without a client, a warning alert with only a close button is shown and no
                    // window is created.
                    AlertLayer.showAlert(activity.getString(R.string.warningTitleText),
                            activity.getString(R.string.game_circle_services_unavailable), activity.getString(R.string.buttonCloseText), null, null, null, null);
                }
            }
        });
    }

    public GameCircleWindow() {
        createDialog();
    }

    /**
     * Only delegates to the base class, since this window keeps no show flag that would need
     * resetting.
     */
    public void initDialogFail() {
        super.initDialogFail();
    }

    public void createLandScapeDialog() {

        dialog().setContentView(R.layout.game_circle_view);
        Button closeButton = (Button) dialog().findViewById(R.id.but_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);
                dialog().dismiss();
            }
        });

        updateWindow();

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        // Every button ends in dismissal, and dismissal ends in discard.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                discard();
            }
        });
        
        dialog().show();
    }

    /**
     * Wires the two service buttons. Both handlers only play the click sound and close the dialog.
     */
    private void updateWindow() {
        Button achivesButton = (Button) dialog().findViewById(R.id.button_achies);
        Button leaderboardButton = (Button) dialog().findViewById(R.id.button_ratings);

        achivesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onShowAchievements();
            }
        });

        leaderboardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onShowLeaderboard();
            }
        });
    }

    private void onShowLeaderboard() {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    private void onShowAchievements() {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

}
