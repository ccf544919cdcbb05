/*
 * Shows a paged top-250 leaderboard dialog with nine stat tabs: six for players and three for
 * clans, ten rows per page. open() blocks a second instance and posts construction. The
 * constructor wires the tab, mode, paging, self and close controls, and each of these ends in
 * loadEntries(). loadEntries() asks the leaderboard service for one page and hands the reply to
 * the inner adapter through the entries list. The selected tab, the per-tab start ranks and clan
 * mode are static, so they survive closing and reopening. isOpen is cleared only from the dismiss
 * listener, which lets open() build the dialog again.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.server.Leaderboard;
import com.garsanex.android.common.server.SocialManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.clan.ClanTabsDialog;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

public class LeaderboardDialog {
    /**
     * Static guard that stops open() from creating a second dialog while one exists; open() sets
     * it and the dismiss listener clears it.
     */
    private static boolean isOpen = false;
    /**
     * Radio button ids for the nine tabs; the index into this array is the tab number shared by
     * selectedTab, startRanks, tabTitleIds and Leaderboard.statNames.
     */
    private static final int[] tabIds = {R.id.RB01, R.id.RB02, R.id.RB03, R.id.RB04, R.id.RB05, R.id.RB06, R.id.RB07, R.id.RB08, R.id.RB09};
    private static final int[] tabTitleIds = {R.string.soc_leaderboard_rb01, R.string.soc_leaderboard_rb02, R.string.soc_leaderboard_rb03, R.string.soc_leaderboard_rb04, R.string.soc_leaderboard_rb05, R.string.soc_leaderboard_rb06, R.string.soc_leaderboard_rb07, R.string.soc_leaderboard_rb08, R.string.soc_leaderboard_rb09};
    /**
     * Current tab, 0 to 8; static so the next dialog opens on the same tab, and applyMode moves it
     * into the range of the active mode.
     */
    private static int selectedTab = 0;
    /**
     * First rank shown per tab, 1-based, so each tab keeps its own page; with pageSize 10 the page
     * starts are 1, 11, 21 up to 241.
     */
    private static int[] startRanks = {1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Rows per page; the page label and the paging bounds derive from it and the fixed 250 ranks,
     * so 250 / 10 gives 25 pages.
     */
    private static int pageSize = 10;
    /**
     * True when the three clan tabs (6 to 8) are shown instead of the six player tabs; static, so
     * the mode survives reopening.
     */
    private static boolean clanMode = false;
    private Dialog dialog;
    private LeaderboardAdapter adapter;
    private ListView listView;
    /**
     * Rows of the current page as key/value maps from the server; null until the first successful
     * load, which the adapter counts as zero rows.
     */
    private ArrayList<HashMap<String, Object>> entries;
    private Button leftFullButton;
    private Button leftSingleButton;
    private Button rightFullButton;
    private Button rightSingleButton;

    /**
     * Opens the dialog at most once at a time: isOpen is set before the posted constructor runs,
     * so repeated calls made before it executes are ignored as well.
     */
    public static void open() {
        if (!isOpen) {
            isOpen = true;
            d.b().a(false);
            c.h().r();
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new LeaderboardDialog();
                }
            });
        }
    }

    /**
     * Ranks 1, 2 and 3 map to gold, silver and bronze stars; every other value, including 0 or a
     * negative rank, gets the metal star.
     */
    public static int getRankIcon(int rank) {
        switch (rank) {
            case 1:
                return R.drawable.star_gold;
            case 2:
                return R.drawable.star_silver;
            case 3:
                return R.drawable.star_bronze;
            default:
                return R.drawable.star_metal;
        }
    }

    /**
     * Builds and shows the dialog; the adapter must be set before applyMode, because applyMode
     * starts the first page load whose callback invalidates the adapter.
     */
    public LeaderboardDialog() {
        this.dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        this.dialog.setContentView(R.layout.leaderboard_view);
        RelativeLayout layout = (RelativeLayout) this.dialog.findViewById(R.id.container_layout);
        this.listView = (ListView) this.dialog.findViewById(R.id.listview);
        ServiceLocator.getSocialService().refresh();
        this.adapter = new LeaderboardAdapter(c.h().b());
        this.listView.setAdapter(this.adapter);
        this.listView.setDivider(null);
        this.listView.setDividerHeight(0);
        applyMode(clanMode);
        final TextView hintView = (TextView) this.dialog.findViewById(R.id.leaderboard_hint);
        final Button selfButton = (Button) this.dialog.findViewById(R.id.btn_self);
        // The self button is hidden (8 is GONE) when the player has no clan and a clan tab other
        // than tab 8 is selected; on tab 8 and on player tabs it stays visible.
        if (ServiceLocator.getClanManager().getCurrentClan() == null && clanMode && selectedTab != 8) {
            selfButton.setVisibility(8);
        }
        selfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LeaderboardDialog.this.jumpToMyRank();
            }
        });
        final RadioGroup tabs = (RadioGroup) this.dialog.findViewById(R.id.tabs);
        // A tab's number is its child position in the group, so the RadioGroup children must
        // follow the order of tabIds; tabs above 5 also show a hint looked up by key, e.g.
        // leaderboard_hint_tab_7 for tab 7.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LeaderboardDialog.selectedTab = tabs.indexOfChild(view);
                    if (LeaderboardDialog.selectedTab > 5) {
                        hintView.setVisibility(0);
                        hintView.setText(IslandGameController.getLocalizedString("leaderboard_hint_tab_" + LeaderboardDialog.selectedTab));
                    } else {
                        hintView.setVisibility(8);
                    }
                    LeaderboardDialog.this.updateCaption();
                    SoundManager.playEffect(R.raw.mouse_click);
                    LeaderboardDialog.this.loadEntries();
                    // Visibility is first reset to shown (0), then the same no-clan rule as in the
                    // constructor is reapplied for the newly selected tab.
                    selfButton.setVisibility(0);
                    if (ServiceLocator.getClanManager().getCurrentClan() == null && LeaderboardDialog.clanMode && LeaderboardDialog.selectedTab != 8) {
                        selfButton.setVisibility(8);
                    }
                }
            });
        }
        final Button switchTabsButton = (Button) this.dialog.findViewById(R.id.btn_switch_tabs);
        if (clanMode) {
            switchTabsButton.setText(IslandGameController.getLocalizedString("switch_to_players_top_button_text"));
        } else {
            switchTabsButton.setText(IslandGameController.getLocalizedString("switch_to_clans_top_button_text"));
        }
        switchTabsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling flips the static mode, relabels the button to offer the other mode,
                // reapplies the self-button rule, and lets applyMode swap the tab sets and reload.
                LeaderboardDialog.clanMode = !LeaderboardDialog.clanMode;
                if (LeaderboardDialog.clanMode) {
                    switchTabsButton.setText(IslandGameController.getLocalizedString("switch_to_players_top_button_text"));
                } else {
                    switchTabsButton.setText(IslandGameController.getLocalizedString("switch_to_clans_top_button_text"));
                }
                selfButton.setVisibility(0);
                if (ServiceLocator.getClanManager().getCurrentClan() == null && LeaderboardDialog.clanMode && LeaderboardDialog.selectedTab != 8) {
                    selfButton.setVisibility(8);
                }
                LeaderboardDialog.this.applyMode(LeaderboardDialog.clanMode);
            }
        });
        // Checks the remembered tab; tabIds[selectedTab] is in range for the shown tab set because
        // applyMode has already clamped selectedTab.
        tabs.check(tabIds[selectedTab]);
        updateCaption();
        Button close = (Button) this.dialog.findViewById(R.id.but_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.b().a(true);
                LeaderboardDialog.this.dialog.cancel();
            }
        });
        this.leftFullButton = (Button) this.dialog.findViewById(R.id.btn_left_full);
        this.leftFullButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LeaderboardDialog.this.goToFirstPage();
            }
        });
        this.leftSingleButton = (Button) this.dialog.findViewById(R.id.btn_left_single);
        this.leftSingleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LeaderboardDialog.this.goToPreviousPage();
            }
        });
        this.rightSingleButton = (Button) this.dialog.findViewById(R.id.btn_right_single);
        this.rightSingleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LeaderboardDialog.this.goToNextPage();
            }
        });
        this.rightFullButton = (Button) this.dialog.findViewById(R.id.btn_right_full);
        this.rightFullButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LeaderboardDialog.this.goToLastPage();
            }
        });
        // Every way of closing, including cancel and visitProfile's dismiss, reaches this
        // listener, which clears isOpen so open() can build the dialog again; the reset runs in a
        // runnable handed to c.h().f().
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        LeaderboardDialog.isOpen = false;
                        c.h().s();
                    }
                });
            }
        });
        // Cancel comes from the close button or the back key and is followed by dismissal; this
        // listener only adds the click sound and the d.b().a(true) call.
        this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        LeaderboardDialog.this.playClickSound();
                        d.b().a(true);
                    }
                });
            }
        });
        this.dialog.show();
    }

    // Tabs 0-5 are player tops, tabs 6-8 are clan tops.
    private void applyMode(boolean clanMode2) {
        // Hides (8) one tab set and shows (0) the other, then clamps selectedTab: entering clan
        // mode from a player tab moves to tab 6, leaving it from a clan tab moves to tab 0, and a
        // tab already in range is kept. It then refreshes the caption, checks the tab and loads
        // its page at the rank it remembers.
        RadioGroup tabs = (RadioGroup) this.dialog.findViewById(R.id.tabs);
        TextView hintView = (TextView) this.dialog.findViewById(R.id.leaderboard_hint);
        if (clanMode2) {
            for (int i = 0; i < 6; i++) {
                tabs.getChildAt(i).setVisibility(8);
            }
            for (int i2 = 6; i2 < 9; i2++) {
                tabs.getChildAt(i2).setVisibility(0);
            }
            if (selectedTab < 6) {
                selectedTab = 6;
            }
            hintView.setVisibility(0);
            hintView.setText(IslandGameController.getLocalizedString("leaderboard_hint_tab_" + selectedTab));
        } else {
            hintView.setVisibility(8);
            for (int i3 = 0; i3 < 6; i3++) {
                tabs.getChildAt(i3).setVisibility(0);
            }
            for (int i4 = 6; i4 < 9; i4++) {
                tabs.getChildAt(i4).setVisibility(8);
            }
            if (selectedTab > 5) {
                selectedTab = 0;
            }
        }
        updateCaption();
        tabs.check(tabIds[selectedTab]);
        loadEntries();
    }

    private void updateCaption() {
        // The caption is a players or clans prefix, chosen by the static mode, followed by ': '
        // and the selected tab's title.
        TextView caption = (TextView) this.dialog.findViewById(R.id.soc_lb_caption);
        if (clanMode) {
            caption.setText(IslandGameController.getLocalizedString("soc_leaderboard_clans_text") + ": " + IslandGameController.getLocalizedStringById(tabTitleIds[selectedTab]));
        } else {
            caption.setText(IslandGameController.getLocalizedString("soc_leaderboard_text") + ": " + IslandGameController.getLocalizedStringById(tabTitleIds[selectedTab]));
        }
    }

    public void loadEntries() {
        // Replaces the page only when the reply is an ArrayList; any other reply is ignored and
        // the old rows stay on screen. The adapter reads entries live, so assigning the list and
        // invalidating redraws the rows.
        SocialManager.Callback callback = new SocialManager.Callback() {
            @Override
            public void onSuccess(Object response) {
                if (response instanceof ArrayList) {
                    ServiceLocator.getSocialService().refresh();
                    LeaderboardDialog.this.entries = (ArrayList) response;
                    LeaderboardDialog.this.adapter.notifyDataSetInvalidated();
                    TextView pagecount = (TextView) LeaderboardDialog.this.dialog.findViewById(R.id.soc_lb_pagecount);
                    // Page label is start / pageSize + 1 over 250 / pageSize: start 1 shows 1/25,
                    // start 11 shows 2/25, start 241 shows 25/25.
                    pagecount.setText(String.format("%1$d/%2$d", Integer.valueOf((LeaderboardDialog.startRanks[LeaderboardDialog.selectedTab] / LeaderboardDialog.pageSize) + 1), Integer.valueOf(250 / LeaderboardDialog.pageSize)));
                    LeaderboardDialog.this.updatePageButtons();
                }
            }

            @Override
            public void onError() {
                // On error the shown rows are emptied, leaving the page label and buttons as they
                // were; before any successful load entries is null and nothing changes.
                if (LeaderboardDialog.this.entries != null) {
                    ServiceLocator.getSocialService().refresh();
                    LeaderboardDialog.this.entries.clear();
                    LeaderboardDialog.this.adapter.notifyDataSetInvalidated();
                }
            }
        };
        int start = startRanks[selectedTab];
        // Leaderboard.statNames is indexed by tab number, so it must hold at least nine names in
        // tab order.
        ServiceLocator.getSocialService().getLeaderboards().loadTop(Leaderboard.statNames[selectedTab], start, pageSize, callback);
    }

    private void playClickSound() {
        SoundManager.playEffect(R.raw.mouse_click);
    }

    private void visitProfile(String uid) {
        // Dismissing here also runs the dismiss listener, so isOpen is cleared after jumping to
        // the player.
        ServiceLocator.getGameController().gotoPlayer(uid);
        this.dialog.dismiss();
    }

    private void goToFirstPage() {
        // Resets only the current tab's start rank; other tabs keep their pages.
        startRanks[selectedTab] = 1;
        loadEntries();
    }

    private void goToPreviousPage() {
        // Steps back one page, not below rank 1 and not above 240: from 11 it gives 1, from 241 it
        // gives 231, and from 5 it gives 1.
        startRanks[selectedTab] = Math.min(Math.max(1, startRanks[selectedTab] - pageSize), 250 - pageSize);
        loadEntries();
    }

    /**
     * Unregistered players get the island name dialog instead of a lookup. Otherwise the service
     * returns a position for the selected tab's stat: 251 means not in the top 250 and shows a
     * message, and any other position becomes the start rank, so the list begins at that row.
     */
    private void jumpToMyRank() {
        if (!ServiceLocator.getSocialService().isRegistered()) {
            IslandNameDialog.show(null);
        } else {
            SocialManager.Callback cb = new SocialManager.Callback() {
                @Override
                public void onSuccess(Object response) {
                    if (response instanceof Integer) {
                        int pos = ((Integer) response).intValue();
                        // 251 means the entry is outside the top 250
                        if (pos == 251) {
                            Resources resources = c.a.getResources();
                            // Clan tabs 6 and 7 get the clan-specific message; tab 8 and player
                            // tabs get the general one.
                            if (LeaderboardDialog.clanMode && LeaderboardDialog.selectedTab != 8) {
                                MessageDialog.show(resources.getString(R.string.infoTitleText), resources.getString(R.string.clan_not_in_top_error), resources.getString(R.string.buttonOkText), null);
                            } else {
                                MessageDialog.show(resources.getString(R.string.infoTitleText), resources.getString(R.string.soc_leaderboard_msg_sry), resources.getString(R.string.buttonOkText), null);
                            }
                        } else {
                            // Clamped to 1..240 without aligning to a page: position 57 starts the
                            // list at rank 57, labelled page 57 / 10 + 1 = 6, while 0 gives 1 and
                            // 249 gives 240.
                            LeaderboardDialog.startRanks[LeaderboardDialog.selectedTab] = Math.min(Math.max(1, pos), 250 - LeaderboardDialog.pageSize);
                            LeaderboardDialog.this.loadEntries();
                        }
                    }
                }

                @Override
                public void onError() {
                }
            };
            ServiceLocator.getSocialService().getLeaderboards().loadPosition(Leaderboard.statNames[selectedTab], cb);
        }
    }

    private void goToNextPage() {
        // Steps forward one page, capped at 241 so the last page covers ranks 241 to 250: from 1
        // it gives 11, and from 231 or 241 it gives 241.
        startRanks[selectedTab] = Math.min(Math.max(1, startRanks[selectedTab] + pageSize), (250 - pageSize) + 1);
        loadEntries();
    }

    private void goToLastPage() {
        // With pageSize 10 this is 241, the first rank of the last page.
        startRanks[selectedTab] = (250 - pageSize) + 1;
        loadEntries();
    }

    private void updatePageButtons() {
        // Uses the same page number as the label: page 1 disables both left buttons, page 25 both
        // right ones, and pages in between enable all four. A start of 240 reached through
        // jumpToMyRank also counts as page 25.
        int currentPage = (startRanks[selectedTab] / pageSize) + 1;
        int pageCount = 250 / pageSize;
        if (currentPage == 1) {
            this.leftFullButton.setEnabled(false);
            this.leftSingleButton.setEnabled(false);
            this.rightSingleButton.setEnabled(true);
            this.rightFullButton.setEnabled(true);
            return;
        }
        if (currentPage == pageCount) {
            this.rightFullButton.setEnabled(false);
            this.rightSingleButton.setEnabled(false);
            this.leftSingleButton.setEnabled(true);
            this.leftFullButton.setEnabled(true);
            return;
        }
        if (currentPage > 1 && currentPage < pageCount) {
            this.leftSingleButton.setEnabled(true);
            this.leftFullButton.setEnabled(true);
            this.rightSingleButton.setEnabled(true);
            this.rightFullButton.setEnabled(true);
        }
    }

    /**
     * Feeds the list from the dialog's entries on every call, so swapping the list is enough to
     * change pages. getItem and getItemId return null and 0, so rows are not looked up through the
     * ListView item API; each row binds its own click handlers.
     */
    public class LeaderboardAdapter extends BaseAdapter {
        private Context context;

        public LeaderboardAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return LeaderboardDialog.this.entries == null ? 0 : LeaderboardDialog.this.entries.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View convertView2;
            // Recycled rows are reused, so each call resets every visibility and text that differs
            // between rows before the mode-specific changes below.
            if (convertView == null) {
                convertView2 = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.leaderboard_cell, parent, false);
            } else {
                convertView2 = convertView;
            }
            final HashMap<String, Object> entry = (HashMap) LeaderboardDialog.this.entries.get(position);
            ImageView rankImage = (ImageView) convertView2.findViewById(R.id.img_rank);
            TextView textPos = (TextView) convertView2.findViewById(R.id.soc_lb_textPos);
            int pos = 0;
            // pos may arrive as a String or an Integer; any other type leaves 0, which is
            // displayed as 0 and shows the metal star because 0 <= 3.
            Object posValue = entry.get("pos");
            if (posValue instanceof String) {
                pos = Integer.parseInt((String) posValue);
            }
            if (posValue instanceof Integer) {
                pos = ((Integer) posValue).intValue();
            }
            textPos.setText(String.valueOf(pos));
            // INVISIBLE (4) keeps the icon's space in the row layout; only ranks up to 3 make it
            // visible again.
            rankImage.setVisibility(4);
            if (pos <= 3) {
                rankImage.setImageResource(LeaderboardDialog.getRankIcon(pos));
                rankImage.setVisibility(0);
            }
            final String uid = (String) entry.get("uid");
            ImageView userImage = (ImageView) convertView2.findViewById(R.id.img_avatar);
            TextView txtPublicname = (TextView) convertView2.findViewById(R.id.soc_lb_publicname);
            // String.valueOf turns a missing companyName into the text "null", and that text
            // triggers the fallback to leaderName when that key exists.
            String companyName = String.valueOf(entry.get("companyName")).replaceAll("\n", " ");
            if (companyName.equals("null") && entry.containsKey("leaderName")) {
                companyName = String.valueOf(entry.get("leaderName"));
            }
            txtPublicname.setText(companyName);
            TextView textValue = (TextView) convertView2.findViewById(R.id.soc_lb_value);
            // value must be a String holding a whole number, since it is parsed with Long.valueOf
            // before formatting.
            String value_text = CommonUtils.formatNumber(Long.valueOf((String) entry.get("value")).longValue());
            textValue.setText(value_text);
            ImageView avatar_image = (ImageView) convertView2.findViewById(R.id.clan_avatar_image);
            avatar_image.setVisibility(0);
            TextView clan_name = (TextView) convertView2.findViewById(R.id.clan_name);
            clan_name.setVisibility(0);
            final String clan_id = String.valueOf(entry.get("icon"));
            // The clan label comes from name, then from clanName; if both are missing, the label
            // is hidden (8).
            String clan_name_string = String.valueOf(entry.get("name"));
            if (clan_name_string.equals("null")) {
                clan_name_string = String.valueOf(entry.get("clanName"));
            }
            if (clan_name_string.equals("null")) {
                clan_name.setVisibility(8);
            }
            clan_name.setText(clan_name_string);
            final String clanId = String.valueOf(entry.get("clanId"));
            final int maxClanSize = CommonUtils.toInt(entry.get("maxClanSize"));
            final int usersCount = CommonUtils.toInt(entry.get("usersCount"));
            final Button buttonVisitProfile = (Button) convertView2.findViewById(R.id.soc_lb_visit);
            final Button buttonVisitProfile2 = (Button) convertView2.findViewById(R.id.soc_lb_info);
            userImage.setImageResource(WindowUtils.getFaceDrawable((String) entry.get("avatarId")));
            buttonVisitProfile2.setVisibility(8);
            buttonVisitProfile.setVisibility(0);
            // The uid is stored on the button and read back on click, so a recycled row acts on
            // its current entry; on tabs 6 and 7 the click opens the clan dialog instead of a
            // profile.
            buttonVisitProfile.setTag(uid);
            buttonVisitProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (LeaderboardDialog.selectedTab != 6 && LeaderboardDialog.selectedTab != 7) {
                        LeaderboardDialog.this.visitProfile((String) v.getTag());
                    } else if (clanId != "null") {
                        ClanTabsDialog.show(clanId, true);
                    }
                }
            });
            final ImageView stateIcon = (ImageView) convertView2.findViewById(R.id.sleepStatusImage);
            final ImageButton wakeup = (ImageButton) convertView2.findViewById(R.id.wakeButton);
            wakeup.setVisibility(8);
            stateIcon.setVisibility(8);
            // Sleep and alarm states replace the visit button; alarm is checked second, so a uid
            // in both states ends with the alarm icon and no wake button.
            if (ServiceLocator.getSocialService().isSleeping(uid)) {
                buttonVisitProfile.setVisibility(8);
                wakeup.setVisibility(0);
                stateIcon.setVisibility(0);
                try {
                    stateIcon.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("padStatus.png"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (ServiceLocator.getSocialService().isAlarmed(uid)) {
                buttonVisitProfile.setVisibility(8);
                stateIcon.setVisibility(0);
                try {
                    stateIcon.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("alarmStatus.png"));
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                wakeup.setVisibility(8);
            }
            wakeup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SocialManager.Callback callback = new SocialManager.Callback() {
                        @Override
                        public void onSuccess(Object response) {
                            // After a successful wake-up the uid is marked awake locally and the
                            // page reloads so the row loses its sleep state; errors are ignored.
                            ServiceLocator.getSocialService().setAwake(uid);
                            LeaderboardDialog.this.loadEntries();
                        }

                        @Override
                        public void onError() {
                        }
                    };
                    ServiceLocator.getSocialService().wakeUp(callback, uid);
                }
            });
            if (clan_id != null) {
                avatar_image.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("clans/" + clan_id));
            }
            // The clan points icon starts hidden and is shown only by the mode-specific branches
            // below.
            convertView2.findViewById(R.id.clan_points_icon).setVisibility(4);
            if (LeaderboardDialog.clanMode) {
                // Tab 8 keeps the player layout with clan details: a clanId of "0" shows the
                // empty-clan text, and the visit button is hidden on the player's own row.
                if (LeaderboardDialog.selectedTab == 8) {
                    if (clanId.equals("0")) {
                        clan_name.setText(IslandGameController.getLocalizedString("clan_name_empty_dummy_text"));
                    }
                    convertView2.findViewById(R.id.clan_name).setVisibility(0);
                    convertView2.findViewById(R.id.clan_points_icon).setVisibility(0);
                    convertView2.findViewById(R.id.clan_avatar_image).setVisibility(0);
                    buttonVisitProfile2.setVisibility(8);
                    buttonVisitProfile.setVisibility(0);
                    if (entry.containsKey("uid") && entry.get("uid").equals(ServiceLocator.getSocialService().getUserId())) {
                        buttonVisitProfile.setVisibility(8);
                    }
                } else {
                    // Tabs 6 and 7 turn the row into a clan row: the clan name goes in the main
                    // name field, members as usersCount/maxClanSize (e.g. 12/30) in the second
                    // line, and the clan image becomes the avatar. The info button opens
                    // ClanTabsDialog, and the points icon shows on tab 6 only.
                    txtPublicname.setText(clan_name_string);
                    convertView2.findViewById(R.id.clan_avatar_image).setVisibility(8);
                    String clan_info_string = String.format("%1$s/%2$s", Integer.valueOf(usersCount), Integer.valueOf(maxClanSize));
                    convertView2.findViewById(R.id.clan_name).setVisibility(0);
                    if (clan_info_string.equals("null")) {
                        convertView2.findViewById(R.id.clan_name).setVisibility(8);
                    }
                    ((TextView) convertView2.findViewById(R.id.clan_name)).setText(clan_info_string);
                    userImage.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("clans/" + clan_id));
                    buttonVisitProfile2.setVisibility(0);
                    buttonVisitProfile.setVisibility(8);
                    buttonVisitProfile2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ClanTabsDialog.show(clanId, true);
                        }
                    });
                    if (LeaderboardDialog.selectedTab == 6) {
                        convertView2.findViewById(R.id.clan_points_icon).setVisibility(0);
                    } else if (LeaderboardDialog.selectedTab == 7) {
                        convertView2.findViewById(R.id.clan_points_icon).setVisibility(8);
                    }
                }
            }
            return convertView2;
        }
    }
}
