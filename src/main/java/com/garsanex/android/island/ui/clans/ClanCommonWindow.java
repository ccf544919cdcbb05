/*
 * Shows the common-info tab of a clan dialog: name, avatar, rating, points, member count, editable
 * news and description, and a member list for other clans. The constructor inflates the layout and
 * calls setupView, which binds views and the save button, draws the tab from the data it was
 * given, and, for the player's own clan, asks ClanManager for fresh data and redraws. Editing text
 * or picking an avatar reveals the save button. onSaveAction sends news, description and icon
 * back, and checkForSaveAlert offers that save before the dialog is left. A static flag is raised
 * during programmatic text updates so they do not count as user edits.
 */
package com.garsanex.android.island.ui.clans;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.social.SocialManager;
import com.garsanex.android.common.view.EditTextBackEvent;
import com.garsanex.android.common.view.EditTextImeBackListener;
import com.garsanex.android.island.AlertSingleLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SocialityPanel;
import com.garsanex.android.island.clans.ClanManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.TextLongInputWindow;
import com.garsanex.android.island.ui.WindowUtils;
import com.garsanex.android.island.ui.WindowsManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

/**
 * A RelativeLayout that holds the inflated tab view. It also writes to views of the parent dialog:
 * the title and the invite badge.
 */
public class ClanCommonWindow extends RelativeLayout {

    private RelativeLayout mView;
    private Dialog parentDialog;
    private HashMap<String, Object> mData;
    /**
     * Static, so every instance shares the last clan id passed to a constructor. setupView reads
     * it only for guest clans.
     */
    private static String mClanId;
    private boolean mIsGuestClan;
    /**
     * Raised while text is set from clan data, so the text watchers and the avatar callback leave
     * the save button hidden. Being static, it is shared by all instances.
     */
    private static boolean textChangingByServerSynchronization = false;

    private TextView mInviteBadgeText;
    private ImageView mInviteBadgeImage;

    private ImageView clanAvatarView;
    private EditTextBackEvent newsView;
    private EditTextBackEvent clanDescView;
    private RelativeLayout newsLayout;
    private LinearLayout membersLayout;

    private RelativeLayout buttonLayout;
    private ImageView saveButton;
    /**
     * Holds edits that are not yet saved and are not kept in an EditText. Only the "icon" key is
     * written, by the avatar picker, and onSaveAction reads it.
     */
    private final HashMap<String, Object> clanInfo = new HashMap<String, Object>();

    /**
     * Limit on news characters. It is enforced by an InputFilter and shown in the symbols counter
     * as "count/2000".
     */
    private static final int MAX_INPUT_NEWS = 2000;

    /**
     * The badge views are looked up in the parent dialog, so that dialog must already have its
     * content set. When needLoadTab is false, no layout is inflated and setupView is not called.
     */
    public ClanCommonWindow(Dialog parentDialog, HashMap<String, Object> data, boolean needLoadTab, boolean isGuestClan, String clanId) {
        super(CCDirector.sharedDirector().getActivity().getApplicationContext());
        this.parentDialog = parentDialog;
        mData = data;
        mClanId = clanId;
        mIsGuestClan = isGuestClan;
        mInviteBadgeImage = (ImageView)parentDialog.findViewById(R.id.badgeInviteImage);
        mInviteBadgeText = (TextView)parentDialog.findViewById(R.id.badgeInviteText);
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        if(needLoadTab) {
            mView = (RelativeLayout) inflater.inflate(R.layout.clan_common_info_tab, null, false);
            setupView();
            this.addView(mView);
        }
    }

    private void hideInviteBadgeLayout(){
        mInviteBadgeImage.setVisibility(View.GONE);
        mInviteBadgeText.setVisibility(View.GONE);
    }

    /**
     * Returns true when an alert was shown, and false when nothing is unsaved. A visible
     * buttonLayout is the only sign of unsaved edits. buttonLayout is assigned in setupView, so
     * this needs setupView to have run. In both alert branches the listener is called, with a null
     * view, once the choice is handled.
     */
    public boolean checkForSaveAlert(final OnClickListener listener) {
        if (buttonLayout.getVisibility() == View.VISIBLE) {
            String alertTitle = Game.getStringById(R.string.warningTitleText);
            String alertText = Game.getStringById(R.string.clan_save_alert_text);
            String alertSaveText = Game.getStringById(R.string.alertSaveAcceptText);
            String alertDeclineText = Game.getStringById(R.string.alertSaveDeclineText);

            AlertSingleLayer.showAlert(alertTitle, alertText, alertSaveText,
                    new AlertSingleLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                            // Saves without redrawing the tab. onSaveAction calls the listener
                            // after the server answers, whether the save succeeds or fails.
                            onSaveAction(false, listener);
                        }
                    },
                    alertDeclineText,
                    new AlertSingleLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                            // Declining discards the edits and goes straight on to the caller's
                            // action.
                            if (listener != null) {
                                listener.onClick(null);
                            }
                        }
                    });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Requires mView to be set, either by the constructor or by setMainView. It is also called
     * again after a member is woken up, which refetches and redraws the tab.
     */
    public void setupView() {
        membersLayout = (LinearLayout) mView.findViewById(R.id.members_list_layout);
        newsLayout = (RelativeLayout) mView.findViewById(R.id.clan_news_layout);
        newsView = (EditTextBackEvent) mView.findViewById(R.id.clan_news_text);
        clanDescView = (EditTextBackEvent) mView.findViewById(R.id.clan_short_info_text);

        buttonLayout = (RelativeLayout) mView.findViewById(R.id.button1Layout);
        saveButton = (ImageView) mView.findViewById(R.id.button);
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveAction(true, null);
            }
        });

        // A guest clan is shown by the id passed in. Otherwise the player's own clan id from
        // ClanManager is used.
        String clanId = mIsGuestClan ? mClanId : ServiceLocator.getClanManager().getPlayerClanId();
        // Only the player's own clan is fetched from the server. A guest clan is drawn from the
        // data passed to the constructor alone.
        if(!mIsGuestClan) {
            ServiceLocator.getClanManager().clanInfo(clanId, new ClanManager.RequestDelegate() {
                @Override
                public void onSuccess(Object data) {
                    if (data instanceof HashMap) {
                        if (((HashMap) data).containsKey("data")) {
                            // The response is expected as a map with a "data" entry. That entry
                            // replaces mData, and the tab is redrawn from it below.
                            ClanCommonWindow.this.mData = (HashMap<String, Object>) ((HashMap) data).get("data");
                            // A "data" key whose value is null closes the whole dialog.
                            if(ClanCommonWindow.this.mData == null){
                                parentDialog.dismiss();
                                return;
                            }
                            // The invite badge is only for the player's own clan. It needs both
                            // badge views to exist in the parent dialog.
                            if(!mIsGuestClan && mInviteBadgeImage != null && mInviteBadgeText != null)
                            {
                                int clanRequestsCount = AndroidHelpers.getIntValue(ClanCommonWindow.this.mData.get("requestsCount"));
                                if (clanRequestsCount > 0 && !mIsGuestClan) {
                                    mInviteBadgeImage.setVisibility(View.VISIBLE);
                                    try {
                                        Bitmap bitmap = ServiceLocator.getContentService().getImage("badge_green.png");
                                        mInviteBadgeImage.setImageBitmap(bitmap);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    mInviteBadgeText.setVisibility(View.VISIBLE);
                                    // Counts up to 98 are shown as digits. For example, 5 shows
                                    // "5", while 99 or more shows "!".
                                    if (clanRequestsCount < 99) {
                                        mInviteBadgeText.setText(String.valueOf(clanRequestsCount));
                                    } else mInviteBadgeText.setText("!");
                                } else {
                                    hideInviteBadgeLayout();
                                }
                            }
                            // The flag is raised so the setText calls in setupTab do not reveal
                            // the save button. setupTab also lowers it itself.
                            textChangingByServerSynchronization = true;
                            setupTab();
                            textChangingByServerSynchronization = false;
                        }
                    }
                }

                // A failed fetch closes the dialog.
                @Override
                public void onError() {
                    textChangingByServerSynchronization = false;
                    parentDialog.dismiss();
                }
            });
        }
        // Draws the tab at once from the data passed in, before any server reply. setupTab lowers
        // the flag again when mData is non-null.
        textChangingByServerSynchronization = true;
        setupTab();
    }

    /**
     * Callback that the avatar chooser uses to report the chosen icon key.
     */
    interface ClanAvatarListener {
        public void onChoose(String iconKey);
    }

    /**
     * needUpdateView redraws the tab from the server reply. The listener is called after either
     * outcome. Focus is cleared first, so the focus listeners trim both texts before they are
     * read.
     */
    private void onSaveAction(final boolean needUpdateView, final OnClickListener listener) {
        newsView.clearFocus();
        clanDescView.clearFocus();

        // Always saves to the player's own clan, whatever clan the tab was opened for.
        final String clanId = ServiceLocator.getClanManager().getPlayerClanId();
        // The icon is null unless an avatar was picked in this window.
        final String icon = clanInfo.containsKey("icon") && clanInfo.get("icon") != null ?
                String.valueOf(clanInfo.get("icon")) : null;
        final String news = newsView.getText().toString();
        final String description = clanDescView.getText().toString();

        // The name argument is passed as null. Description, icon and news go as their current
        // values.
        ServiceLocator.getClanManager().clanUpdateInfo(clanId, null, description, icon, news, new ClanManager.RequestDelegate() {
            @Override
            public void onSuccess(Object data) {
                HashMap<String, Object> map = (HashMap<String, Object>)data;
                // The flag is raised because setupTab and clearFocus both rewrite the texts.
                // Without it, those rewrites would bring back the save button being hidden just
                // below.
                textChangingByServerSynchronization = true;
                ClanCommonWindow.this.mData = (HashMap<String, Object>)map.get("data");
                // The reply's "data" entry replaces mData in every case. The views are redrawn
                // only when asked.
                if (needUpdateView) {
                    setupTab();
                }
                newsView.clearFocus();
                clanDescView.clearFocus();
                // Hiding the button marks the edits as saved, so checkForSaveAlert returns false
                // after this.
                buttonLayout.setVisibility(View.GONE);
                textChangingByServerSynchronization = false;
                if(listener != null) {
                    listener.onClick(null);
                }
            }

            // On failure the button stays visible, so the edits still count as unsaved.
            @Override
            public void onError() {
                textChangingByServerSynchronization = false;
                if(listener != null) {
                    listener.onClick(null);
                }
            }
        });
    }

    /**
     * Sets the view that setupView and setupTab search. This is needed when the constructor got
     * needLoadTab false.
     */
    public void setMainView(RelativeLayout view) {
        mView = view;
    }

    /**
     * Does nothing when mData is null. A missing description or news becomes an empty string, so
     * the empty checks below show the hints.
     */
    private void setupTab() {
        if (mData == null) {
            return;
        }

        final String clanId = String.valueOf(mData.get("clanId"));
        final String clanName = String.valueOf(mData.get("name"));
        final String clanIcon = String.valueOf(mData.get("icon"));
        final String clanShortInfoString = mData.get("description") == null ? "" : String.valueOf(mData.get("description"));
        final long points = AndroidHelpers.getLongValue(mData.get("points"));
        final int rating = AndroidHelpers.getIntValue(mData.get("rating"));
        final String leaderId = String.valueOf(mData.get("leaderId"));
        final String news = mData.get("news") == null ? "" : String.valueOf(mData.get("news"));
        final int maxClanSize = AndroidHelpers.getIntValue(mData.get("maxClanSize"));
        final ArrayList<HashMap<String, Object>> users = (ArrayList<HashMap<String, Object>>) mData.get("users");

        // The clan counts as the player's own when its "clanId" matches the player's clan id by
        // string. This choice controls the news section and the member list.
        final boolean isYourClan = clanId.equals(ServiceLocator.getClanManager().getPlayerClanId());
        // Only the leader may change the avatar and edit the news and description.
        final boolean isLeader = ServiceLocator.getSocial().myRealPlayerId().equals(leaderId);

        final TextView title = (TextView) parentDialog.findViewById(R.id.title);

        clanAvatarView = (ImageView) mView.findViewById(R.id.clan_avatar);
        final TextView clanRatingText = (TextView) mView.findViewById(R.id.clan_charts_text1);
        final TextView clanPointsText = (TextView) mView.findViewById(R.id.clan_charts_text2);
        final TextView clanMembersText = (TextView) mView.findViewById(R.id.clan_charts_text3);
        // Icons are loaded from the "clans/" folder. For example, icon "wolf" gives the path
        // "clans/wolf".
        String clanIconPath = String.format("clans/%1$s", clanIcon);
        Bitmap bitmap = ServiceLocator.getContentService().getImage(clanIconPath);
        clanAvatarView.setImageBitmap(bitmap);
        // Non-leaders get no click listener, so tapping their avatar does nothing.
        if(isLeader) {
            clanAvatarView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClanChooseAvatarWindow.show(clanIcon, new ClanAvatarListener() {
                        @Override
                        public void onChoose(String iconKey) {
                            String clanIconPath = String.format("clans/%1$s", iconKey);
                            Bitmap bitmap = ServiceLocator.getContentService().getImage(clanIconPath);
                            clanAvatarView.setImageBitmap(bitmap);
                            // The new icon is only kept in clanInfo and on screen until
                            // onSaveAction sends it.
                            clanInfo.put("icon", iconKey);
                            // A pick always counts as a user edit unless a server redraw is
                            // running.
                            if (!textChangingByServerSynchronization) {
                                buttonLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            });
        }

        setupNewsView(news, clanShortInfoString, isYourClan, isLeader);
        setupMembersList(users, isYourClan);

        if ((clanShortInfoString == null) || (clanShortInfoString.length() == 0)) {
            if(isLeader) {
                clanDescView.setHint(Game.getStringById(R.string.clan_leader_desc_empty_text));
            }
            else {
                clanDescView.setHint(Game.getStringById(R.string.clan_not_leader_desc_empty_text));
            }
        }
        else {
            clanDescView.setText(clanShortInfoString);
        }

        if ((news == null) || (news.length() == 0)) {
            newsView.setHint(Game.getStringById(R.string.clan_news_empty_text));
        }
        else {
            newsView.setText(news);
        }

        title.setText(clanName);
        // The flag is lowered here because every programmatic text change above has finished.
        textChangingByServerSynchronization = false;

        StringBuilder clanMembersTempSB = new StringBuilder();
        StringBuilder clanPointsTempSB = new StringBuilder();
        String clanRateText = Game.getStringById(R.string.clan_rate_position_text);
        String clanPointsLabel = Game.getStringById(R.string.clan_rate_value_text);
        String clanMembersLabel = Game.getStringById(R.string.clan_member_count_text);
        // Example: a label "Points" and 1500 points give "Points: 1500". The members line gives
        // "Members: 12/20", where 12 is the size of users (0 when it is null) and 20 is
        // maxClanSize.
        clanPointsTempSB.append(clanPointsLabel).append(": ").append(points);
        clanMembersTempSB.append(clanMembersLabel).append(": ").append(users == null ? 0 : users.size()).append("/").append(maxClanSize);

        clanRatingText.setText(clanRateText + ": " + rating);
        clanPointsText.setText(clanPointsTempSB.toString());
        clanMembersText.setText(clanMembersTempSB.toString());
    }

    /**
     * Rebuilds the member rows from users, numbering them by their list order.
     */
    private void setupMembersList(ArrayList<HashMap<String, Object>> users, boolean isYourClan) {
        final RelativeLayout memberLayout = (RelativeLayout) mView.findViewById(R.id.clan_members_layout);
        // The member list is shown only for other clans and is hidden for the player's own clan.
        if (isYourClan) {
            memberLayout.setVisibility(View.GONE);
            return;
        }
        memberLayout.setVisibility(View.VISIBLE);
        membersLayout = (LinearLayout) mView.findViewById(R.id.members_list_layout);
        membersLayout.removeAllViews();
        // A null list is treated as empty, so the layout is left blank.
        if (users == null) {
            users = new ArrayList<HashMap<String, Object>>();
        }

        for (int i = 0; i < users.size(); i++) {
            membersLayout.addView(getMemberView(users.get(i), i));
        }
    }

    /**
     * The length filter applies in every case. The news section and its edit listeners are set up
     * only for the player's own clan, and both fields are locked for non-leaders.
     */
    private void setupNewsView(String news, String clanShortInfoString, boolean isTheYourClan, boolean isLeader) {
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(MAX_INPUT_NEWS);
        newsView.setFilters(filterArray);

        // Listeners are added each time setupTab runs for the player's own clan, so a redraw
        // stacks another set of watchers on the same fields.
        if(isTheYourClan) {

            // The counter first shows the length of whatever text the field holds before news is
            // set. After that, the news watcher keeps it current.
            final TextView symbols_counter = (TextView)mView.findViewById(R.id.symbols_counter);
            symbols_counter.setText(
                    String.format("%1$s/%2$s", newsView.getText().toString().length(), MAX_INPUT_NEWS));

            newsLayout.setVisibility(View.VISIBLE);

            newsView.setText(news);
            // When focus is lost, surrounding spaces are trimmed. This setText also runs the text
            // watcher.
            newsView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {
                        newsView.setText(newsView.getText().toString().trim());
                    }
                }
            });
            // Pressing back while the keyboard is open also trims the text.
            newsView.setOnEditTextImeBackListener(new EditTextImeBackListener() {
                @Override
                public void onImeBack(EditTextBackEvent editTextBackEvent, String text) {
                    editTextBackEvent.setText(text.trim());
                }
            });
            newsView.addTextChangedListener(new TextWatcher() {

                // arg2 is the number of characters replaced. For example, typing one letter into
                // "abc" gives arg2 0 against a length of 4, so the button appears. A programmatic
                // setText is screened out by the flag.
                @Override
                public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                    // user edits (not server updates) reveal the save button
                    if (!(arg2 == (newsView.getText().length())) &&  !textChangingByServerSynchronization) {
                        buttonLayout.setVisibility(View.VISIBLE);
                    }
                    // The length filter caps input at MAX_INPUT_NEWS, so this marks the field only
                    // when longer text gets past it.
                    if(cs.toString().length() > MAX_INPUT_NEWS){
                        newsView.setError("TOO MUCH!!!");
                    }
                    // The counter follows every change. For example, "hello" shows "5/2000".
                    symbols_counter.setText(
                            String.format("%1$s/%2$s", cs.toString().length(), MAX_INPUT_NEWS));
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,int after) { }

                @Override
                public void afterTextChanged(Editable editable) { }
            });

            // Trims the description on focus loss, the same way as the news.
            clanDescView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {
                        clanDescView.setText(clanDescView.getText().toString().trim());
                    }
                }
            });

            // Uses the same rule as the news watcher, but without a counter or length limit.
            clanDescView.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                    // user edits (not server updates) reveal the save button
                    if (!(arg2 == (clanDescView.getText().length())) && ! textChangingByServerSynchronization) {
                        buttonLayout.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) { }

                @Override
                public void afterTextChanged(Editable editable) { }


            });

            // When clanShortInfoString is empty this sets an empty text. setupTab then shows the
            // hint instead.
            clanDescView.setText(clanShortInfoString);
            // Non-leaders of the player's own clan get read-only fields. Removing the key listener
            // and disabling the view together block both typing and focus.
            if(!isLeader){
                newsView.setKeyListener(null);
                newsView.setEnabled(false);
                clanDescView.setKeyListener(null);
                clanDescView.setEnabled(false);
            }
        }
        else {
            newsLayout.setVisibility(View.GONE);
        }

        // Fields are locked for every non-leader, including those viewing other clans, where the
        // news section is hidden.
        if(!isLeader){
            newsView.setKeyListener(null);
            newsView.setEnabled(false);
            clanDescView.setKeyListener(null);
            clanDescView.setEnabled(false);
        }
    }

    /**
     * Builds one member row. i is the row's zero-based position, and the rank shown is i + 1.
     */
    private View getMemberView(HashMap<String, Object> playerData, int i) {
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View memberView = inflater.inflate(R.layout.clan_common_info_member_item, null, false);
        final String id = String.valueOf(playerData.get("uid"));
        String name = String.valueOf(playerData.get("companyName"));
        String points = String.valueOf(playerData.get("clanPoints"));

        TextView numberText = (TextView) memberView.findViewById(R.id.number_text);
        TextView companyNameText = (TextView) memberView.findViewById(R.id.company_name_text);
        TextView pointsText = (TextView) memberView.findViewById(R.id.points_text);
        // Buttons from layout
        final ImageView sendMessageButton = (ImageView) memberView.findViewById(R.id.send_message_button);
        final ImageView visitButton = (ImageView) memberView.findViewById(R.id.visit_button);
        ImageView rankImage = (ImageView) memberView.findViewById(R.id.rankImage);
        final ImageView alarmButton = (ImageView) memberView.findViewById(R.id.alarmButton);
        alarmButton.setVisibility(View.GONE);
        // Ranks 1 to 3 also get a star image, for example i = 0 gives rank 1 and the gold star.
        int userNumberValue = i + 1;
        numberText.setText(String.valueOf(userNumberValue));
        companyNameText.setText(name);
        pointsText.setText(points);

        if (userNumberValue <= 3) {
            rankImage.setImageResource(getRankImageID(userNumberValue));
            rankImage.setVisibility(View.VISIBLE);
        }

        final ImageView greenBg = (ImageView) memberView.findViewById(R.id.green_bg);

        // The player's own row has no action buttons and keeps its green highlight visible.
        if (id.equals(ServiceLocator.getSocial().myRealPlayerId())) {
            visitButton.setVisibility(View.INVISIBLE);
            sendMessageButton.setVisibility(View.INVISIBLE);
            greenBg.setVisibility(View.VISIBLE);
        } else {
            visitButton.setVisibility(View.VISIBLE);
            sendMessageButton.setVisibility(View.VISIBLE);
            // The player id is stored as each button's tag, and the click handlers read it back
            // from the tag.
            visitButton.setTag(id);
            sendMessageButton.setTag(id);
            visitButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onGotoFriend(((String)v.getTag()));
                }
            });
            sendMessageButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSendMessage(((String)v.getTag()));
                }
            });
        }

        // A sleeping player gets the alarm button instead of visit and message.
        if (ServiceLocator.getSocial().isPlayerSleep(id)) {
            sendMessageButton.setVisibility(View.GONE);
            visitButton.setVisibility(View.GONE);
            alarmButton.setVisibility(View.VISIBLE);
        }

        // This check comes after the sleep check, so it wins: such a player gets no action buttons
        // at all.
        if (ServiceLocator.getSocial().isPlayerPad(id)) {
            sendMessageButton.setVisibility(View.GONE);
            visitButton.setVisibility(View.GONE);
            alarmButton.setVisibility(View.GONE);
        }

        // A successful wake-up marks the player as awake, rebuilds the tab through setupView, and
        // posts a friends-changed notification. Errors are ignored.
        alarmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceLocator.getSocial().wakeupRequest(new SocialManager.SocialDelegate() {
                    @Override
                    public void onSuccess(Object data) {
                        ServiceLocator.getSocial().wakeUpPlayer(id);
                        setupView();
                        NotificationCenter.defaultCenter().postNotification("NotificationFriendsChanged", null, null);
                    }

                    @Override
                    public void onError() {}
                }, id);
            }
        });


        // Shows the green highlight while the finger is down and hides it on any other action,
        // including moves. Changes are posted to the OpenGL view so they run on its thread.
        sendMessageButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                            @Override
                            public void run() {
                                greenBg.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                else {
                        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                            @Override
                            public void run() {
                                greenBg.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                // Returning false leaves the event unconsumed, so the click listener still fires.
                return false;
            }
        });

        // Gives the visit button the same press highlight as the message button.
        visitButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                        @Override
                        public void run() {
                            greenBg.setVisibility(View.VISIBLE);
                        }
                    });
                }
                else {
                    CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                        @Override
                        public void run() {
                            greenBg.setVisibility(View.INVISIBLE);
                        }
                    });
                }
                return false;
            }
        });

        return memberView;
    }

    /**
     * Moves to the player's island, then closes this dialog, all sociality panel windows and the
     * clan search window.
     */
    private void onGotoFriend(String id) {
        ServiceLocator.getGameService().gotoPlayer(id);
        parentDialog.dismiss();
        WindowsManager.getInstance().closeAllWindowByName(SocialityPanel.class.getName());
        ClanSearchWindow.close();
    }

    /**
     * Opens a text input and posts the message to the wall of player pid when OK is pressed.
     */
    public void onSendMessage(final String pid) {
        final Resources resources = CCDirector.sharedDirector().getActivity()
                .getResources();
        final String title = resources.getString(R.string.soc_wallWrite);
        final String heading = resources
                .getString(R.string.soc_newMessageDescriptionText);
        final String placeholder = resources
                .getString(R.string.soc_wallPlaceholder);

        TextLongInputWindow.show(title, heading, null, placeholder, new TextLongInputWindow.TextLongInputListener() {
                    @Override
                    public void onOk(String text) {
                        // Newlines become spaces after trimming. For example, " hi\nthere " gives
                        // "hi there".
                        String message = text.trim().replaceAll("\n", " ");
                        // Empty messages and messages over 90 characters only show a warning, and
                        // nothing is posted.
                        if (message == null || message.length() == 0) {
                            WindowUtils.ShowEmptyMessageWarning();
                        }
                        else if (message.length() > 90) {
                            WindowUtils.ShowTooLongMessageWarning();
                        }
                        else {
                            ServiceLocator.getSocial().messages().postMessage(pid, message);
                        }
                    }

                    @Override
                    public void onCancel() { }

                    @Override
                    public void onDismiss() { }
                }, 0);
    }

    /**
     * Maps ranks 1, 2 and 3 to the gold, silver and bronze stars. The only caller passes ranks 1
     * to 3.
     */
    private static int getRankImageID(int rankNum) {
        switch (rankNum) {
            case 1:
                return R.drawable.icon_star_gold;
            case 2:
                return R.drawable.icon_star_silver;
            case 3:
                return R.drawable.icon_star_bronze;
            default:
                return R.drawable.star_metal;
        }
    }
}
