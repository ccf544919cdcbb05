/*
 * Builds the invites tab of a clan dialog: a list of players asking to join the player's clan,
 * each row with accept, remove and visit actions, and a count badge that lives in the parent
 * dialog. The constructor inflates the tab, finds the badge views in the parent dialog and starts
 * fillInvites. fillInvites requests the list for the player's clan id and rebuilds the rows on the
 * OpenGL view's thread when the reply arrives. Each accept or remove reply, and each successful
 * wake-up, calls fillInvites again, so rows are rebuilt from a fresh list rather than edited in
 * place.
 */
package com.garsanex.android.island.ui.clans;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.social.SocialManager;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.clans.ClanManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class ClanInvitesView extends RelativeLayout {

    /**
     * Static, so each new instance replaces it; the Runnable in fillInvites finds the no-invites
     * text through this field.
     */
    private static RelativeLayout retView;
    private Dialog parentDialog = null;
    /**
     * Replaced whole on every reply; each element is one request map that getInviteView reads by
     * its "uid", "companyName" and "points" keys.
     */
    private ArrayList<HashMap<String, Object>> invites = new ArrayList<HashMap<String, Object>>();
    private LinearLayout mInvitesLayout = null;
    private ImageView mInviteBadgeImage;
    private TextView mInviteBadgeText;

    public ClanInvitesView(Dialog dialog){
        super(CCDirector.sharedDirector().getActivity().getApplicationContext());
        this.parentDialog = dialog;
        LayoutInflater inflater = (LayoutInflater)(CCDirector.sharedDirector().getActivity().getApplicationContext()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The tab layout is inflated without a parent and later added as this view's only child.
        retView = (RelativeLayout) inflater.inflate(R.layout.clan_invites_tab, null, false);
        mInvitesLayout = (LinearLayout)retView.findViewById(R.id.invitesLayout);

        // The badge views are looked up in the parent dialog, not in this tab, so they can be null
        // if that dialog's layout lacks them.
        mInviteBadgeImage = (ImageView)parentDialog.findViewById(R.id.badgeInviteImage);
        mInviteBadgeText = (TextView)parentDialog.findViewById(R.id.badgeInviteText);

        ServiceLocator.getSocial().checkAlarmClockStatus();
        fillInvites();
        addView(retView);

    }

    private void hideInviteBadgeLayout() {
        // If a badge view is null, setVisibility throws; the exception is caught and printed so
        // the list update still completes.
        try {
            mInviteBadgeImage.setVisibility(View.GONE);
            mInviteBadgeText.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fillInvites(){
        ClanManager.RequestDelegate delegate = new ClanManager.RequestDelegate() {

            @Override
            public void onSuccess(Object obj) {
                // dict starts empty, so when "data" is not a map, onError posts a clear and the
                // code then carries on with no "requestList", leaving an empty list and the
                // no-invites text.
                HashMap dict = new HashMap();
                HashMap response = (HashMap)obj;
                if (response.get("data") instanceof HashMap)
                    dict = (HashMap)response.get("data");
                else
                    onError();

                // A "requestList" key that maps to null makes invites null, which the null branch
                // below treats like an empty list.
                if (dict.containsKey("requestList"))
                    invites = (ArrayList<HashMap<String, Object>>)dict.get("requestList");
                else
                    invites = new ArrayList<HashMap<String, Object>>();

                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {

                    @Override
                    public void run() {
                        TextView noInvitesText = (TextView)retView.findViewById(R.id.no_invites_clan_text);
                        // Old rows are removed first so a refetch never shows duplicates.
                        mInvitesLayout.removeAllViews();
                        if (invites != null) {
                            if (invites.size() == 0) {
                                mInvitesLayout.setVisibility(View.INVISIBLE);
                                noInvitesText.setVisibility(View.VISIBLE);
                                hideInviteBadgeLayout();
                            }  else {
                                mInvitesLayout.setVisibility(View.VISIBLE);
                                noInvitesText.setVisibility(View.INVISIBLE);
                                // Place numbers start at 1: with three invites the rows read 1, 2
                                // and 3 and the badge shows "3".
                                int i = 0;
                                for (HashMap<String, Object> invite : invites) {
                                    i++;
                                    View view = getInviteView(invite, i);
                                    mInvitesLayout.addView(view);
                                }
                                // The badge views may be missing from the parent dialog, so each
                                // is checked before use.
                                if (mInviteBadgeImage != null) {
                                    mInviteBadgeImage.setVisibility(View.VISIBLE);
                                    try {
                                        Bitmap bmp = ServiceLocator.getContentService().getImage("badge_green.png");
                                        mInviteBadgeImage.setImageBitmap(bmp);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (mInviteBadgeText != null) {
                                    mInviteBadgeText.setVisibility(View.VISIBLE);
                                    mInviteBadgeText.setText(String.valueOf(invites.size()));
                                }
                            }
                        } else {
                            mInvitesLayout.setVisibility(View.INVISIBLE);
                            noInvitesText.setVisibility(View.VISIBLE);
                            hideInviteBadgeLayout();
                        }
                    }
                });
            }

            @Override
            public void onError() {
                // A failed request only clears the rows; the badge and no-invites text keep
                // whatever state they had.
                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {

                    @Override
                    public void run() {
                        mInvitesLayout.removeAllViews();
                    }
                });

            }
        };
        // The list is requested for the current player's own clan id.
        ServiceLocator.getClanManager().clanRequestList(ServiceLocator.getClanManager().getPlayerClanId(), delegate);
    }

    private View getInviteView(HashMap<String, Object> invite, int place) {
        LayoutInflater inflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This local variable shadows the static retView, so the inflated row, not the tab, is
        // filled and returned.
        RelativeLayout retView = (RelativeLayout)inflater.inflate(R.layout.clan_invites_cell, null, false);

        TextView placeText = (TextView)retView.findViewById(R.id.header_place);
        TextView nicknameText = (TextView)retView.findViewById(R.id.header_nickname);
        TextView scoreText = (TextView)retView.findViewById(R.id.score_title);

        placeText.setText(String.valueOf(place));
        // String.valueOf gives "null" for a missing key rather than throwing; the final id and
        // nick are captured by the click listeners.
        final String playerId = String.valueOf(invite.get("uid"));
        final String nick = String.valueOf(invite.get("companyName"));
        nicknameText.setText(nick);
        
        scoreText.setText(String.valueOf(invite.get("points")));

        ImageView acceptButton = (ImageView)retView.findViewById(R.id.acceptButton);
        ImageView removeButton = (ImageView)retView.findViewById(R.id.removeButton);
        ImageView gotoButton = (ImageView)retView.findViewById(R.id.gotoButton);
        ImageView alarmButton = (ImageView)retView.findViewById(R.id.alarmButton);

        acceptButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                actionAccept(playerId);
            }
        });

        removeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                actionRemove(nick, playerId);
            }
        });
        
        gotoButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                actionGoto(playerId);
            }
        });

        // For a sleeping player the accept, remove and visit buttons are hidden and only the alarm
        // button shows.
        if (ServiceLocator.getSocial().isPlayerSleep(playerId)) {
            acceptButton.setVisibility(View.GONE);
            removeButton.setVisibility(View.GONE);
            gotoButton.setVisibility(View.GONE);
            alarmButton.setVisibility(View.VISIBLE);
            alarmButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    SocialManager.SocialDelegate delegate = new SocialManager.SocialDelegate() {

                        @Override
                        public void onSuccess(Object obj) {
                            // After a successful wake-up request the player is marked awake
                            // locally and the list is refetched so the row is rebuilt; on error
                            // nothing changes.
                            ServiceLocator.getSocial().wakeUpPlayer(playerId);
                            fillInvites();
                        }

                        @Override
                        public void onError() {
                        }
                    };
                    ServiceLocator.getSocial().wakeupRequest(delegate, playerId);
                }
            });
        }
        
        // Checked after the sleep case, so a player for whom both checks hold ends up with only
        // the remove button, the alarm button hidden again.
        if (ServiceLocator.getSocial().isPlayerPad(playerId)) {
            acceptButton.setVisibility(View.GONE);
            removeButton.setVisibility(View.VISIBLE);
            gotoButton.setVisibility(View.GONE);
            alarmButton.setVisibility(View.GONE);
        }

        return retView;
    }

    private void actionAccept(String playerId) {
        ClanManager.RequestDelegate delegate = new ClanManager.RequestDelegate() {

            @Override
            public void onSuccess(Object obj) {
                fillInvites();
            }

            @Override
            public void onError() {
                fillInvites();
            }
        };
        // The list is refetched after success or failure, so the rows always match the server's
        // reply to the next request.
        ServiceLocator.getClanManager().clanUserAdd(ServiceLocator.getClanManager().getPlayerClanId(), playerId, delegate);
    }

    private void actionRemove(String nick, final String playerId) {
        String title = Game.getStringById(R.string.warningTitleText);
        String text = Game.getStringById(R.string.clan_request_remove_alert_text);
        String text1 = Game.getStringById(R.string.buttonOkText);
        String text2 = Game.getStringById(R.string.buttonNoText);

        // The nick is placed into the alert text as a format argument; the request is removed only
        // when the player confirms, since the other button has no listener.
        AlertLayer.showAlert(title, String.format(text, nick), text1, new AlertLayer.OnClickListener() {
         @Override
         public void onClick() {
             ClanManager.RequestDelegate delegate = new ClanManager.RequestDelegate() {

                @Override
                public void onSuccess(Object obj) {
                    fillInvites();
                }

                @Override
                public void onError() {
                    fillInvites();
                }
            };
            // Arguments go clan id first, then the requesting player's id.
            ServiceLocator.getClanManager().clanRequestRemove(ServiceLocator.getClanManager().getPlayerClanId(), playerId, delegate);
         }
     }, text2, null
     );
    }
    
    private void actionGoto(String id) {
        ServiceLocator.getGameService().gotoPlayer(id);
        // After starting the move to that player, the dialog that holds this tab is closed.
        parentDialog.dismiss();
    }
}
