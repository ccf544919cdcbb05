/*
 * Lists the pending join requests for the player's clan as cells inside a tab, and keeps a count
 * badge on the hosting dialog matching that list. The constructor inflates the tab and finds the
 * badge views in the passed dialog. It then calls sendUidsToServer and fetches the requests
 * through listJoinRequests. Accept, remove and alarm actions in a cell call the server and then
 * run loadRequests again, so the whole list is rebuilt after every change. The go-to action opens
 * the requester's island and closes the dialog. The requests field is replaced on each fetch and
 * read by the posted rebuild.
 */
package com.garsanex.android.island.clan;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.server.SocialManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.clan2.ClanManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class ClanInvitesView extends RelativeLayout {

    private Dialog dialog = null;
    /**
     * Latest request list from the last fetch; it is replaced, never appended to. Each map is read
     * for the keys uid, companyName and points when its cell is built.
     */
    private ArrayList<HashMap<String, Object>> requests = new ArrayList<>();
    private LinearLayout invitesLayout = null;
    /**
     * Static, so it is shared by every instance and overwritten by each constructor; the posted
     * rebuild looks up the no-invites text in the most recently inflated tab.
     */
    private static RelativeLayout tabLayout = null;

    private ImageView badgeImage;
    private TextView badgeText;

    public ClanInvitesView(Dialog _dialog) {
        super(org.cocos2d.h.c.h().b().getApplicationContext());
        dialog = _dialog;

        LayoutInflater infalInflater = (LayoutInflater) org.cocos2d.h.c.h().b().getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        tabLayout = (RelativeLayout) infalInflater.inflate(R.layout.clan_invites_tab, null, false);
        invitesLayout = (LinearLayout) tabLayout.findViewById(R.id.invitesLayout);

        // Badge views are looked up in the dialog rather than in this tab. findViewById returns
        // null when an id is absent, which the null checks and hideBadge's catch tolerate.
        badgeImage = (ImageView) _dialog.findViewById(R.id.badgeInviteImage);
        badgeText = (TextView) _dialog.findViewById(R.id.badgeInviteText);

        ServiceLocator.getSocialService().sendUidsToServer();

        loadRequests();

        this.addView(tabLayout);
    }

    /**
     * Catches exceptions so that a missing badge view does not abort the rebuild that calls it.
     */
    private void hideBadge() {
        try {
            badgeImage.setVisibility(View.GONE);
            badgeText.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the join requests of the current clan id. It runs from the constructor and again
     * after every accept, remove or alarm action, so the cells always come from a fresh server
     * answer.
     */
    private void loadRequests() {

        ClanManager.ClanCallback callback = new ClanManager.ClanCallback() {

            public void onSuccess(Object param) {

                HashMap data = new HashMap();
                // If "data" is not a map, onError clears the cells, yet execution continues with
                // the empty map created above. In that case requests becomes empty and the
                // no-invites state is also shown.
                if(((HashMap) param).get("data") instanceof HashMap) {
                    data = (HashMap) ((HashMap) param).get("data");
                } else {
                    onError();
                }

                // A missing requestList key gives an empty list, which shows the no-invites text
                // and hides the badge, exactly as zero requests would.
                if (data.containsKey("requestList")) {
                    requests = (ArrayList<HashMap<String, Object>>) data.get("requestList");
                } else {
                    requests = new ArrayList<>();
                }

                // The view changes are wrapped in a Runnable and handed to post() rather than
                // applied inside the callback.
                org.cocos2d.h.c.h().f().post(new Runnable() {
                    @Override
                    public void run() {

                        TextView noInvitesText = (TextView) tabLayout.findViewById(R.id.no_invites_clan_text);

                        // Cleared first so that each rebuild replaces the old cells instead of
                        // adding to them.
                        invitesLayout.removeAllViews();

                        // This branch covers a requestList key that is present but holds null; it
                        // is handled like an empty list.
                        if (requests != null) {

                            if (requests.size() == 0) {
                                invitesLayout.setVisibility(INVISIBLE);
                                noInvitesText.setVisibility(VISIBLE);
                                hideBadge();
                            } else {
                                invitesLayout.setVisibility(View.VISIBLE);
                                noInvitesText.setVisibility(INVISIBLE);

                                // Place numbers are 1-based, because index is incremented before
                                // use: the first request shows "1", the second "2".
                                int index = 0;
                                for (final HashMap<String, Object> item : requests) {
                                    index++;
                                    View cell = createInviteCell(item, index);
                                    invitesLayout.addView(cell);
                                }

                                // Badge shows the request count, e.g. three requests give the text
                                // "3" over the badge_green bitmap.
                                if (badgeImage != null)
                                    badgeImage.setVisibility(View.VISIBLE);

                                // Wrapped so that a failed bitmap load, or a null badgeImage,
                                // leaves the already built list in place.
                                try {
                                    Bitmap b = ServiceLocator.getAssetLoader().loadBitmap("badge_green.png");
                                    badgeImage.setImageBitmap(b);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (badgeText != null) {
                                    badgeText.setVisibility(VISIBLE);
                                    badgeText.setText(String.valueOf(requests.size()));
                                }

                            }
                        } else {
                            invitesLayout.setVisibility(View.INVISIBLE);
                            noInvitesText.setVisibility(VISIBLE);
                            hideBadge();
                        }
                    }
                });
            }

            public void onError() {
                org.cocos2d.h.c.h().f().post(new Runnable() {
                    @Override
                    public void run() {
                        invitesLayout.removeAllViews();
                    }
                });
            }
        };

        ServiceLocator.getTextureCache().listJoinRequests(ServiceLocator.getTextureCache().getClanId(), callback);
    }

    /**
     * Builds one request cell. Values pass through String.valueOf, so a missing key shows as the
     * text "null".
     */
    private View createInviteCell(final HashMap<String, Object> item, int counter) {
        LayoutInflater infalInflater = (LayoutInflater) org.cocos2d.h.c.h().b().getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout parentLayout = (RelativeLayout) infalInflater.inflate(R.layout.clan_invites_cell, null, false);

        TextView headerPlace = (TextView) parentLayout.findViewById(R.id.header_place);
        TextView headerNickname = (TextView) parentLayout.findViewById(R.id.header_nickname);
        TextView scoreTitle = (TextView) parentLayout.findViewById(R.id.score_title);

        final String place = String.valueOf(counter);
        headerPlace.setText(place);

        final String uid = String.valueOf(item.get("uid"));
        final String companyName = String.valueOf(item.get("companyName"));
        headerNickname.setText(companyName);
        String rating = String.valueOf(item.get("points"));

        scoreTitle.setText(rating);

        ImageView acceptButton = (ImageView) parentLayout.findViewById(R.id.acceptButton);
        ImageView removeButton = (ImageView) parentLayout.findViewById(R.id.removeButton);
        ImageView gotoButton = (ImageView) parentLayout.findViewById(R.id.gotoButton);
        ImageView alarmButton = (ImageView) parentLayout.findViewById(R.id.alarmButton);

        acceptButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptInvite(uid);
            }
        });

        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRemoveRequest(companyName, uid);
            }
        });

        gotoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openClan(uid);
            }
        });

        // Social-service state overrides the default buttons: a requested invite leaves only the
        // alarm button, and an accepted invite leaves only remove. The accepted check runs second,
        // so if both are true it wins and the alarm is hidden.
        if(ServiceLocator.getSocialService().isInviteRequested(uid)) {
            acceptButton.setVisibility(View.GONE);
            removeButton.setVisibility(View.GONE);
            gotoButton.setVisibility(View.GONE);
            alarmButton.setVisibility(View.VISIBLE);
            alarmButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On success the invite is marked sent and the list reloaded. Errors are
                    // ignored, so the cell stays as it was.
                    ServiceLocator.getSocialService().wakeUpFriend(new SocialManager.Callback() {

                        public void onSuccess(Object param) {
                            ServiceLocator.getSocialService().setInviteSent(uid);
                            loadRequests();
                        }

                        public void onError() {

                        }
                    }, uid);
                }
            });

        }
        if(ServiceLocator.getSocialService().isInviteAccepted(uid)) {
            acceptButton.setVisibility(View.GONE);
            removeButton.setVisibility(View.VISIBLE);
            gotoButton.setVisibility(View.GONE);
            alarmButton.setVisibility(View.GONE);
        }

        return parentLayout;
    }

    /**
     * Adds the requester as a clan member. The list is reloaded on both success and error, so it
     * always shows the server's current state.
     */
    private void acceptInvite(String uid) {
        ClanManager.ClanCallback callback = new ClanManager.ClanCallback() {

            public void onSuccess(Object param) {
                loadRequests();
            }

            public void onError() {
                loadRequests();
            }
        };

        ServiceLocator.getTextureCache().addClanMember(ServiceLocator.getTextureCache().getClanId(), uid, callback);
    }

    /**
     * Shows a confirmation with companyName formatted into the localized text. Only the OK button
     * cancels the request; the No button has a null callback and does nothing.
     */
    private void confirmRemoveRequest(String companyName, final String uid) {

        String title = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
        String text = IslandGameController.getLocalizedStringById(R.string.clan_request_remove_alert_text);
        String okButton = IslandGameController.getLocalizedStringById(R.string.buttonOkText);
        String noButton = IslandGameController.getLocalizedStringById(R.string.buttonNoText);

        MessageDialog.show(title,
                String.format(text, companyName),
                okButton,
                new MessageDialog.Callback() {
                    public void onConfirm() {

                        ClanManager.ClanCallback callback = new ClanManager.ClanCallback() {

                            public void onSuccess(Object param) {
                                loadRequests();
                            }

                            public void onError() {
                                loadRequests();
                            }
                        };

                        ServiceLocator.getTextureCache().cancelJoinRequest(ServiceLocator.getTextureCache().getClanId(), uid, callback);
                    }

                },
                noButton, null
        );
    }

    /**
     * Opens the requester's island, then dismisses the clan dialog.
     */
    private void openClan(String uid) {
        ServiceLocator.getGameController().gotoPlayer(uid);
        dialog.dismiss();
    }
}
