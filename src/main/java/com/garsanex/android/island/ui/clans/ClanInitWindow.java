/*
 * Shows the clan entry dialog in one of two modes, set by the isBuild flag given to show(). Build
 * mode points the player to the Clan Hall. Join mode offers creating or searching for a clan, or,
 * while a clan request is pending, offers to withdraw it. show() blocks duplicates with a static
 * flag, stops cocos2d touch dispatch, pauses the director and builds the window on the OpenGL
 * view's thread. createLandScapeDialog wires the buttons, labels the views and clears the flag on
 * dismiss. A withdrawal goes through actionRemoveInvite, whose callbacks call updateButtons to
 * relabel the open dialog.
 */
package com.garsanex.android.island.ui.clans;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.island.AlertSingleLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.buildings.ClanHall;
import com.garsanex.android.island.clans.ClanManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.InfoWindow;
import com.garsanex.android.island.ui.WindowDialog;

import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class ClanInitWindow extends WindowDialog {
    /**
     * Set by show() and cleared on dismiss or on a failed init; while it is true, further show()
     * calls return at once without building a second window.
     */
    private static boolean showed = false;

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        // Without this reset the flag would stay true after a failed init, and later show() calls
        // would return early.
        showed = false;
    }

    private class Params {
        public boolean isBuild;

        public Params(boolean isBuild) {
            this.isBuild = isBuild;
        }
    }

    /**
     * Holds the constructor argument until dialog setup copies it into mIsBuild, which the first
     * button's handler and updateButtons then read.
     */
    private Params mParams;
    private boolean mIsBuild;

    @Override
    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.build_clan_view);
        // mParams must already be non-null here, which is why the constructor assigns it before
        // calling createDialog().
        mIsBuild = mParams.isBuild;
        TextView titleText = (TextView) dialog().findViewById(R.id.title);

        Button closeButton = (Button) dialog().findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog().dismiss();
            }
        });

        Button button1 = (Button) dialog().findViewById(R.id.btn_first);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsBuild) {
                    dialog().dismiss();
                    InfoWindow.show(ClanHall.type());
                } else {
                    // The requests are read when the button is pressed, not reused from setup, so
                    // the button acts on the requests as they are after any withdrawal.
                    final HashMap clanRequest = ServiceLocator.getClanManager().getClanRequests();
                    if (clanRequest.size() == 0) {
                        dialog().dismiss();
                        ClanCreateWindow.show();
                    } else {
                        // String.valueOf turns a missing "clanName" entry into the text "null"
                        // rather than throwing.
                        String clanName = String.valueOf(clanRequest.get("clanName"));
                        String title = Game.getStringById(R.string.send_clan_request_back);
                        String message = String.format(Game.getStringById(R.string.clan_alert_entry_cancel_text), clanName);
                        String text1 = Game.getStringById(R.string.text_button_cancel);

                        // Confirming the alert withdraws the pending request by its "clanId"
                        // entry; this dialog stays open and is relabelled by updateButtons once
                        // the server answers.
                        AlertSingleLayer.showAlert(clanName, message, title, new AlertSingleLayer.OnClickListener() {
                            @Override
                            public void onClick() {
                                actionRemoveInvite((String)clanRequest.get("clanId"));
                            }
                        }, AlertSingleLayer.ButtonColor.RED, text1, null, AlertSingleLayer.ButtonColor.BROWN);

                    }
                }
            }
        });

        Button button2 = (Button) dialog().findViewById(R.id.btn_second);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog().dismiss();
                ClanSearchWindow.show();
            }
        });
        TextView button1Text = (TextView) dialog().findViewById(R.id.button1_text);
        ImageView imageView2 = (ImageView) dialog().findViewById(R.id.imageView2);
        RelativeLayout linearLayout2 = (RelativeLayout) dialog().findViewById(R.id.buttonLayout2);
        TextView infoText = (TextView) dialog().findViewById(R.id.infoText);

        // Build mode hides the second button's layout and shows imageView2; both join states hide
        // imageView2 and differ only in texts, title and whether the search button shows.
        if (mIsBuild) {
            infoText.setText(Game.getStringById(R.string.clan_build_text1));
            button1Text.setText(Game.getStringById(R.string.buildClanHallText));
            linearLayout2.setVisibility(View.GONE);
            imageView2.setVisibility(View.VISIBLE);
            titleText.setText(Game.getStringById(R.string.create_clan_title));
        } else {
            final HashMap<String, String> requests = ServiceLocator.getClanManager().getClanRequests();
            if (requests.size() == 0) {
                titleText.setText(Game.getStringById(R.string.create_clan_title));
                button1Text.setText(Game.getStringById(R.string.createClanText));
                linearLayout2.setVisibility(View.VISIBLE);
                infoText.setText(Game.getStringById(R.string.clan_init_text1));
            } else {
                titleText.setText(Game.getStringById(R.string.clan_hall));
                // The red background marks the first button as a withdraw action; updateButtons
                // sets the green drawable in its other branches to undo this when the state
                // changes.
                button1.setBackgroundResource(R.drawable.button_red_inv);

                button1Text.setText(Game.getStringById(R.string.send_clan_request_back));
                linearLayout2.setVisibility(View.GONE);
                infoText.setText(String.format(Game.getStringById(R.string.clan_alert_entry_request_text), String.valueOf(requests.get("clanName"))));
            }
            imageView2.setVisibility(View.GONE);
        }

        Button infoButton = (Button) dialog().findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClanManager.showClanFAQWindow();
            }
        });

        ImageView imageView = (ImageView) dialog().findViewById(R.id.building_icon);
        // A failed icon decode is only printed, so the dialog still opens, just without the
        // building icon.
        try {
            imageView.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(ClanHall.type())));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Dismissal both clears the duplicate guard and discards the window, so the next show()
        // builds a fresh one.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                showed = false;
                discard();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                appear();
            }
        });

        dialog().show();
    }

    private ClanInitWindow(boolean isBuild) {
        super();
        // Assigned before createDialog(), because createLandScapeDialog dereferences mParams.
        mParams = new Params(isBuild);
        createDialog();
    }

    public static void show(final boolean isBuild) {
        if (showed)
            return;

        // The flag is set before the window is posted, so a second show() arriving before the
        // Runnable runs is still rejected.
        showed = true;
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();
        // Construction happens later on the OpenGL view's thread, so show() returns before the
        // dialog exists.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                new ClanInitWindow(isBuild);
            }
        });
    }

    private void actionRemoveInvite(String id) {
        // The request is removed for this player's real id together with the clan id taken from
        // the pending request.
        String player_id = ServiceLocator.getSocial().myRealPlayerId();
        ClanManager.RequestDelegate delegate = new ClanManager.RequestDelegate() {
            @Override
            public void onSuccess(Object obj) {
                ServiceLocator.getClanManager().resetClanRequests();
                updateButtons();
            }

            @Override
            public void onError() {
                updateButtons();
            }
        };
        ServiceLocator.getClanManager().clanRequestRemove(id, player_id, delegate);
    }

    private void updateButtons() {
        // The relabelling is posted to the OpenGL view's thread; the views are found again because
        // setup kept them only in local variables.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {

                final TextView titleText = (TextView) dialog().findViewById(R.id.title);

                Button button1 = (Button) dialog().findViewById(R.id.btn_first);
                TextView button1Text = (TextView) dialog().findViewById(R.id.button1_text);
                ImageView imageView2 = (ImageView) dialog().findViewById(R.id.imageView2);
                RelativeLayout linearLayout2 = (RelativeLayout) dialog().findViewById(R.id.buttonLayout2);
                TextView infoText = (TextView) dialog().findViewById(R.id.infoText);

                // Repeats the setup labelling case by case, but also sets the first button's
                // background in every branch so an earlier red withdraw state is replaced.
                if (mIsBuild) {
                    infoText.setText(Game.getStringById(R.string.clan_build_text1));
                    button1Text.setText(Game.getStringById(R.string.buildClanHallText));
                    linearLayout2.setVisibility(View.GONE);
                    imageView2.setVisibility(View.VISIBLE);
                    button1.setBackgroundResource(R.drawable.trader_button_green_size);
                    titleText.setText(Game.getStringById(R.string.create_clan_title));
                } else {
                    final HashMap<String, String> requests = ServiceLocator.getClanManager().getClanRequests();

                    if (requests.size() == 0) {
                        titleText.setText(Game.getStringById(R.string.create_clan_title));
                        button1Text.setText(Game.getStringById(R.string.createClanText));
                        linearLayout2.setVisibility(View.VISIBLE);
                        button1.setBackgroundResource(R.drawable.trader_button_green_size);
                        infoText.setText(Game.getStringById(R.string.clan_init_text1));
                    } else {
                        titleText.setText(Game.getStringById(R.string.clan_hall));
                        button1.setBackgroundResource(R.drawable.button_red_inv);

                        button1Text.setText(Game.getStringById(R.string.send_clan_request_back));
                        linearLayout2.setVisibility(View.GONE);
                        infoText.setText(String.format(Game.getStringById(R.string.clan_alert_entry_request_text), String.valueOf(requests.get("clanName"))));
                    }
                    imageView2.setVisibility(View.GONE);
                }
            }
        });
    }
}
