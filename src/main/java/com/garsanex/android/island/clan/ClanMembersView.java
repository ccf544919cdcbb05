/*
 * Shows the current clan's members as a ranked list, and lets the player message or visit members,
 * leave the clan, or, as leader, remove others. The constructor inflates the tab, then loadMembers
 * calls getClanInfo. On success bindMembers stores the leader id and member list, works out
 * whether the player leads, and rebuilds the cells in a posted Runnable. Members are sorted by
 * clanPoints with the leader's cell placed first. Each cell's buttons depend on whether it is the
 * player's own cell, whether the player leads, and the invite state from the social service.
 * Removals and alarm taps reload through loadMembers; leaving the clan closes the dialog instead.
 */
package com.garsanex.android.island.clan;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.server.SocialManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SocialDialog;
import com.garsanex.android.island.clan2.ClanManager;
import com.garsanex.android.island.dialogs.InputDialogs;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ClanMembersView extends RelativeLayout {

    private Dialog dialog = null;
    /**
     * Replaced on each bind and then sorted in place inside the posted rebuild; may be null if the
     * response lacks "users".
     */
    private ArrayList<HashMap<String, Object>> members = new ArrayList<>();
    /**
     * Set through String.valueOf, so a missing leaderId becomes the text "null" and matches no
     * member's uid.
     */
    private String leaderId = null;
    private LinearLayout membersLayout = null;
    private int counter = 0;
    /**
     * Set in bindMembers before any cell is built. createMemberCell reads it to show the remove
     * button on every cell.
     */
    private boolean isLeader = false;

    private RelativeLayout tabLayout;

    public ClanMembersView(Dialog _dialog) {
        super(org.cocos2d.h.c.h().b().getApplicationContext());
        dialog = _dialog;


        LayoutInflater infalInflater = (LayoutInflater) org.cocos2d.h.c.h().b().getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        tabLayout = (RelativeLayout) infalInflater.inflate(R.layout.clan_members_tab, null, false);
        membersLayout = (LinearLayout) tabLayout.findViewById(R.id.playersLayout);

        counter = 0;
        loadMembers();
        ServiceLocator.getSocialService().sendUidsToServer();
        this.addView(tabLayout);
    }

    /**
     * Maps places 1, 2 and 3 to gold, silver and bronze stars; any other value, including 0,
     * negatives or 4 and up, gets star_metal.
     */
    static public int getRankIcon(int rank)
    {
        int iconId;
        switch (rank)
        {
            case 1:
                iconId = R.drawable.icon_star_gold;
                break;
            case 2:
                iconId = R.drawable.icon_star_silver;
                break;
            case 3:
                iconId = R.drawable.icon_star_bronze;
                break;
            default:
                iconId = R.drawable.star_metal;
        }

        return iconId;
    }

    /**
     * Leader-only controls are hidden first and then shown only for the leader, so a repeated bind
     * resets them correctly. The invite button closes this dialog and opens tab 3 of SocialDialog.
     */
    private void bindMembers(HashMap<String, Object> data) {
        leaderId = String.valueOf(data.get("leaderId"));
        members = (ArrayList<HashMap<String, Object>>) data.get("users");

        isLeader = ServiceLocator.getSocialService().getCurrentId().equals(leaderId);

        ImageButton inviteFriendsButton = (ImageButton) tabLayout.findViewById(R.id.invite_friends_button);
        RelativeLayout buttonLayout = (RelativeLayout) tabLayout.findViewById(R.id.buttonLayout);
        TextView bottomText = (TextView) tabLayout.findViewById(R.id.bottom_text);
        bottomText.setVisibility(INVISIBLE);
        inviteFriendsButton.setVisibility(INVISIBLE);
        buttonLayout.setVisibility(INVISIBLE);

        if( isLeader) {
            bottomText.setVisibility(VISIBLE);
            inviteFriendsButton.setVisibility(VISIBLE);
            buttonLayout.setVisibility(VISIBLE);
            inviteFriendsButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    SocialDialog.showTab(3);
                }
            });
        }

        // The cell rebuild is wrapped in a Runnable and handed to post(); removeAllViews first
        // makes each bind replace the old cells.
        org.cocos2d.h.c.h().f().post(new Runnable() {
            @Override
            public void run() {

                membersLayout.removeAllViews();
                if(members != null) {


                    // Sorts by clan points, highest first; equal points compare as equal, so ties
                    // keep their received order.
                    Collections.sort(members, new Comparator() {
                        private int compareClanPoints(HashMap<String, Object> o1, HashMap<String, Object> o2) {
                            String id1 = String.valueOf(o1.get("uid"));
                            int str1 = CommonUtils.toInt(o1.get("clanPoints"));
                            String id2 = String.valueOf(o2.get("uid"));
                            int str2 = CommonUtils.toInt(o2.get("clanPoints"));

                            // Worked example: points 50, 120 and 80 sort to 120, 80, 50, because
                            // 120 against 80 returns -1 and puts 120 first.
                            if (str1 > str2) {
                                return -1;
                            } else if (str1 < str2) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }

                        public int compare(Object o1, Object o2) {
                            return compareClanPoints((HashMap<String, Object>) o1, (HashMap<String, Object>) o2);
                        }
                    });

                    // the leader's cell goes first, then everyone else
                    for(final HashMap<String, Object> item: members) {
                        // Place numbers come from the sorted position plus one, so a leader with
                        // the third-highest points is listed first but labelled 3 with a bronze
                        // star. indexOf uses map equality, so two identical maps would both get
                        // the first one's place.
                        if (item.get("uid").toString().equals(leaderId)) {

                            View cell = createMemberCell(item, members.indexOf(item) + 1);
                            membersLayout.addView(cell);
                        }
                    }

                    // Second pass adds everyone except the leader, in sorted order. If leaderId
                    // matches no uid, every member is added here and no cell is placed first.
                    for(final HashMap<String, Object> item: members) {
                        counter++;
                        if(!item.get("uid").toString().equals(leaderId)) {

                            View cell = createMemberCell(item, members.indexOf(item) + 1);
                            membersLayout.addView(cell);
                        }
                    }
                }
            }
        });
    }

    /**
     * counter is the 1-based place passed in by bindMembers; it shadows the field of the same
     * name.
     */
    private View createMemberCell(final HashMap<String, Object> item, int counter) {
        LayoutInflater infalInflater = (LayoutInflater) org.cocos2d.h.c.h().b().getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout parentLayout = (RelativeLayout) infalInflater.inflate(R.layout.clan_members_cell, null, false);

        final String uid = String.valueOf(item.get("uid"));
        final String companyName = String.valueOf(item.get("companyName"));
        String rating = String.valueOf(item.get("clanPoints"));

        TextView place = (TextView) parentLayout.findViewById(R.id.place);
        TextView nickname = (TextView) parentLayout.findViewById(R.id.nickname);
        TextView title = (TextView) parentLayout.findViewById(R.id.title);
        TextView score = (TextView) parentLayout.findViewById(R.id.score);
        ImageView rankImage = (ImageView)  parentLayout.findViewById(R.id.rankImage);


        // Only places 1 to 3 set and show the rank icon; other cells keep the layout's default for
        // rankImage.
        if(counter <= 3)
        {
            rankImage.setImageResource(getRankIcon(counter));
            rankImage.setVisibility(VISIBLE);
        }
        place.setText(String.valueOf(counter));
        nickname.setText(companyName);
        score.setText(rating);

        if(uid.equals(leaderId)) {
            title.setText(IslandGameController.getLocalizedStringById(R.string.clan_leader));
        } else {
            title.setText(IslandGameController.getLocalizedStringById(R.string.clan_member));
        }

        ImageView sendMessageButton = (ImageView) parentLayout.findViewById(R.id.sendMessageButton);
        ImageView gotoButton = (ImageView) parentLayout.findViewById(R.id.gotoButton);
        ImageView removeButton = (ImageView) parentLayout.findViewById(R.id.removeButton);
        ImageView addButton = (ImageView) parentLayout.findViewById(R.id.addButton);
        ImageView alarmButton = (ImageView) parentLayout.findViewById(R.id.alarmButton);
        alarmButton.setVisibility(View.GONE);

        final ImageView greenBg = (ImageView) parentLayout.findViewById(R.id.green_bg);

        // On the player's own cell, go-to and message are hidden, the green background is shown,
        // and remove acts as leaving the clan.
        if (uid.equals(ServiceLocator.getSocialService().getCurrentId())) {
            gotoButton.setVisibility(View.GONE);
            sendMessageButton.setVisibility(View.GONE);
            greenBg.setVisibility(VISIBLE);
            removeButton.setVisibility(View.VISIBLE);
        } else {
            removeButton.setVisibility(View.GONE);
            gotoButton.setVisibility(View.VISIBLE);
            sendMessageButton.setVisibility(View.VISIBLE);
            // The uid is stored as a tag, and the listeners read it back from the clicked view.
            gotoButton.setTag(uid);
            sendMessageButton.setTag(uid);

            gotoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openClan((String) v.getTag());
                }
            });
            sendMessageButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    postMessage((String) v.getTag());
                }
            });
        }
        addButton.setVisibility(View.GONE);
        // A leader sees remove on every cell, including other members'; non-leaders see it only on
        // their own cell.
        if (isLeader) {
            removeButton.setVisibility(View.VISIBLE);
        }

        // Invite state overrides the buttons set above. A requested invite shows alarm and remove;
        // an accepted invite shows only remove. The accepted check runs last, so it wins if both
        // hold.
        if(ServiceLocator.getSocialService().isInviteRequested(uid)) {
            gotoButton.setVisibility(View.GONE);
            sendMessageButton.setVisibility(View.GONE);
            greenBg.setVisibility(View.GONE);
            removeButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
            alarmButton.setVisibility(View.VISIBLE);
        }

        if(ServiceLocator.getSocialService().isInviteAccepted(uid)) {
            gotoButton.setVisibility(View.GONE);
            sendMessageButton.setVisibility(View.GONE);
            greenBg.setVisibility(View.GONE);
            removeButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
            alarmButton.setVisibility(View.GONE);
        }

        // The remove listener is attached on every cell, even where the button is hidden.
        removeButton.setTag(uid);
        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeMember((String) v.getTag(), companyName);
            }
        });

        alarmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // On success the invite is marked sent, the uids are resent and the members
                // reloaded; errors are ignored and the cell is left unchanged.
                ServiceLocator.getSocialService().wakeUpFriend(new SocialManager.Callback() {

                    public void onSuccess(Object param) {
                        ServiceLocator.getSocialService().setInviteSent(uid);
                        ServiceLocator.getSocialService().sendUidsToServer();
                        loadMembers();
                    }

                    public void onError() {

                    }
                }, uid);

            }
        });

        // ACTION_DOWN shows the green background, and any other action, such as move, up or
        // cancel, hides it. Returning false leaves the event unconsumed, so the click listener
        // still fires.
        sendMessageButton.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    org.cocos2d.h.c.h().f().post(new Runnable() {
                        @Override
                        public void run() {
                            greenBg.setVisibility(View.VISIBLE);
                        }
                    });
                }
                else
                {
                    org.cocos2d.h.c.h().f().post(new Runnable() {
                        @Override
                        public void run() {
                            greenBg.setVisibility(View.INVISIBLE);
                        }
                    });
                }
                return false;
            }
        });

        // Same press highlight as the message button, applied to the go-to button.
        gotoButton.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    org.cocos2d.h.c.h().f().post(new Runnable() {
                        @Override
                        public void run() {
                            greenBg.setVisibility(View.VISIBLE);
                        }
                    });
                }
                else
                {
                    org.cocos2d.h.c.h().f().post(new Runnable() {
                        @Override
                        public void run() {
                            greenBg.setVisibility(View.INVISIBLE);
                        }
                    });
                }
                return false;
            }
        });




        return parentLayout;
    }

    private void openClan(String uid) {
        ServiceLocator.getGameController().gotoPlayer(uid);
        dialog.dismiss();
    }

    /**
     * Opens a text input and sends the entered text to destId's wall. Input is trimmed and
     * newlines become spaces before validation. Empty text shows an error; text over 90 characters
     * shows a too-long error. For example, 91 characters are rejected and exactly 90 are sent.
     */
    public void postMessage(final String destId) {
        final Resources resources = org.cocos2d.h.c.h().b().getResources();

        InputDialogs.show(
                resources.getString(R.string.soc_wallWrite),
                resources.getString(R.string.soc_newMessageDescriptionText),
                null,
                resources.getString(R.string.soc_wallPlaceholder),

                new InputDialogs.InputCallback() {
                    public void onInput(String value) {

                        value = value.trim();
                        value = value.replaceAll("\n", " ");

                        if(value == null || value.length() == 0) {
                            WindowUtils.showEmptyMessageError();
                        }
                        else if(value.length()>90)
                            WindowUtils.showMessageTooLongError();
                        else {
                            ServiceLocator.getSocialService().getWall().sendMessage(destId, value);
                        }
                    }

                    public void onCancel() {
                    }

                    public void onDismiss() {
                    }

                },
                0
        );
    }

    /**
     * Both branches show a confirmation and share one callback; only the prompt text differs for
     * leaving versus removing another member. The member's companyName is formatted into the
     * latter.
     */
    private void removeMember(String uid, String companyName) {

        final String userId = uid;

        final ClanManager.ClanCallback callback = new ClanManager.ClanCallback() {
            @Override
            public void onSuccess(Object param) {
                // When the response carries clanRemoved equal to 1, the player's leader flag is
                // cleared and the clan_removed notice is shown.
                HashMap data = (HashMap) ((HashMap) param).get("data");
                if(data.containsKey("clanRemoved")){
                    int clanRemoved = CommonUtils.toInt(data.get("clanRemoved"));

                    if(clanRemoved == 1) {
                        ServiceLocator.getTextureCache().setPlayerLeader(false);
                        String title = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
                        String message = IslandGameController.getLocalizedStringById(R.string.clan_removed);
                        String button = IslandGameController.getLocalizedStringById(R.string.buttonOkText);

                        MessageDialog.show(title, message, null, null, button, null);
                    }
                }
                // Removing oneself refreshes the clan status and closes the dialog; removing
                // someone else reloads the list. onError does nothing, so the list stays
                // unchanged.
                if (userId.equals(ServiceLocator.getSocialService().getCurrentId())) {

                    ServiceLocator.getTextureCache().fetchClanStatus(null);
                    dialog.dismiss();

                } else {
                    loadMembers();
                }
            }

            @Override
            public void onError() {
            }
        };

	    if (uid.equals(ServiceLocator.getSocialService().getCurrentId())) {
            String title = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
            String text = IslandGameController.getLocalizedStringById(R.string.clan_remove_self_alert_text);
            String yes = IslandGameController.getLocalizedStringById(R.string.buttonYesText);
            String no = IslandGameController.getLocalizedStringById(R.string.buttonNoText);

            MessageDialog.show(title,
                    text,
                    yes,
                    new MessageDialog.Callback() {
                        @Override
                        public void onConfirm() {

                            ServiceLocator.getTextureCache().removeClanMember(ServiceLocator.getTextureCache().getClanId(), userId, callback);
                        }

                    },
                    no, null);

	    } else {

	        String title = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
            String text = IslandGameController.getLocalizedStringById(R.string.clan_remove_member_alert_text);
            String yes = IslandGameController.getLocalizedStringById(R.string.buttonYesText);
            String no = IslandGameController.getLocalizedStringById(R.string.buttonNoText);

            MessageDialog.show(
                    title,
                    String.format(text, companyName),
                    yes,
                    new MessageDialog.Callback() {
                        @Override
                        public void onConfirm() {
                            ServiceLocator.getTextureCache().removeClanMember(ServiceLocator.getTextureCache().getClanId(), userId, callback);
                        }

                    },
                    no,
                    null
            );
	    }
    }

    /**
     * Fetches clan info for the current clan id. A non-map result or an error is ignored and
     * leaves the previous cells showing; a map is passed on to bindMembers.
     */
    private void loadMembers() {

        ClanManager.ClanCallback callback = new ClanManager.ClanCallback() {

            public void onSuccess(Object param) {
                if(param instanceof HashMap) {
                    HashMap data = (HashMap) ((HashMap) param).get("data");
                    bindMembers(data);
                }
            }

            public void onError() {
            }
        };

        ServiceLocator.getTextureCache().getClanInfo(ServiceLocator.getTextureCache().getClanId(), callback);
    }
}
