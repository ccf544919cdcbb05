/*
 * Runs a competition window for one game event, where the player commits resources for points,
 * pages through a leaderboard and, after the event ends, claims a reward for their rank. The
 * static show() method blocks a second instance and builds the object on a posted runnable. The
 * constructor reads the event parameters, picks the first resource and asks the server for a
 * leaderboard page and then the player's rank, and it shows the window only after both replies
 * arrive. refreshTabs() then switches between the rating, participation and reward panels.
 * Committed uploads live in AchievementManager counters keyed by countKey(), while uploadedCount
 * holds the uncommitted count for the current resource. Every server call goes through
 * sendRequest(), which drops a request while another is still in flight.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandObject;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.dialogs2.ErrorDialog;
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.services.ServiceLocator;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.m.f;
import org.json.JSONObject;

public class CompetitionDialog {
    /**
     * Callback used by forEachRatingReward(); each rating reward entry is handed to visit() as a
     * map, and the return value is ignored.
     */
    interface RatingVisitor {
        Object visit(Object object);
    }

    /**
     * Set by show() and cleared by close(), so only one window can be opened at a time until the
     * current one is dismissed or fails to open.
     */
    private static boolean dialogOpen = false;
    private Dialog dialog;
    /**
     * Resource the plus, minus and upload controls act on; chooseResource() changes it.
     */
    private String currentResource;
    private int resourceRate;
    private int eventId;
    private String eventSubtype;
    /**
     * Pending count of the current resource, counted in resource units rather than points; it
     * starts equal to the stored counter for that resource, and the gap between the two is what
     * the upload button spends and commits.
     */
    private long initialUploadCount;
    private long uploadedCount;
    /**
     * The parameter map passed to show(); it supplies the event id, the subtype, an optional
     * resource list and the rating reward table.
     */
    private HashMap<String, Object> eventData;
    /**
     * Competition settings for this event's subtype, taken from GameConfig; the panels read their
     * string ids, chest lists, images and reward building from it.
     */
    HashMap<String, Object> eventConfig;
    /**
     * Entries of the last leaderboard page received, each a map with pos, uid, companyName and
     * value.
     */
    ArrayList<HashMap<String, Object>> leaders;
    /**
     * The player's own rank reply; getUserPlace() and findRatingReward() read its pos.
     */
    HashMap<String,Object> userRating;
    /**
     * One-based leaderboard page of 25 entries, shown as "n/10".
     */
    private int ratingPage;
    /**
     * Seconds until the event ends. The timer counts it down locally, and rank replies reset it.
     * Once it reaches zero the participation tab shows the reward panel instead.
     */
    private long timeLeft;
    /**
     * Last value the server reported or getTimeLeft() computed; the timer only closes the window
     * when this is positive, so an event that had already ended when the window opened is left on
     * the reward panel.
     */
    private long serverTimeLeft;

    private WaitDialog loadingDialog;
    private ScheduledThreadPoolExecutor timerExecutor;
    /**
     * Written on the response callback path and read when a request starts, so it is volatile;
     * while true, sendRequest() ignores new requests.
     */
    private volatile boolean requestInProgress;
    /**
     * Set when handleError() shows the window for the rank error codes; close() then treats the
     * rank as known even though userRating may be null.
     */
    private boolean needsRefresh;

    /**
     * Result hook for one server request: onSuccess gets the parsed response map, and onFailure
     * covers error replies, unparseable replies and connection failures.
     */
    public interface ResponseCallback {
        void onSuccess(Object args);

        void onFailure();
    }

    /**
     * Construction must happen on the thread that show() posts to, because it builds and may show
     * the Dialog. The event id must be assigned before getTimeLeft(), and eventConfig before
     * getResources(), since both read those fields.
     */
    public CompetitionDialog(HashMap<String, Object> params) {
        requestInProgress = false;
        currentResource = null;
        initialUploadCount = uploadedCount = 0;
        resourceRate = 1;
        needsRefresh = false;
        ratingPage = 1;
        timeLeft = serverTimeLeft = 0;
        dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.competition_for_event_view);
        // Both the close button and the back key end in dismiss(), so this listener is the single
        // place where the cleanup in close() runs.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                close();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialog.dismiss();
            }
        });
        Button close = (Button) dialog.findViewById(R.id.button_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        eventData = params;
        if (eventData != null) {
            eventId = getEventId();
            eventSubtype = getEventSubtype();
            timeLeft = serverTimeLeft = getTimeLeft();

            // A missing or non-positive event id, or no subtype, aborts here: the Dialog is never
            // shown and close() resets the static flag so show() can be used again.
            if (eventId <= 0 || eventSubtype == null) {
                close();
            } else {
                eventConfig = (HashMap<String, Object>) GameConfig.getInstance().getCompetitionsForEvents().get(eventSubtype);

                // The first listed resource becomes the default; the list must exist and be
                // non-empty, otherwise this call fails.
                currentResource = getResources().get(0);
                resourceRate = getResourceRate(currentResource);
                // The pending count starts at the stored counter, so nothing is pending when the
                // window opens.
                initialUploadCount = uploadedCount = AchievementManager.getInstance().getCounter(countKey(currentResource, eventId));

                // The window appears only after both the leaderboard and the rank replies succeed.
                // For the rank error codes that handleError() handles itself, it shows the window
                // before onFailure runs, so the isShowing() check keeps that window open instead
                // of closing it.
                requestRatings(new ResponseCallback() {
                    @Override
                    public void onSuccess(Object args) {
                        refreshTabs();
                        dialog.show();
                    }

                    @Override
                    public void onFailure() {
                        if (!dialog.isShowing())
                            close();
                    }
                });
            }
        } else {
            close();
        }
    }

    /**
     * Builds the per-resource, per-event counter key; for example, resource "wood" and event 7
     * give "count_uploaded_resource_wood_event_7". The same key is read and written by every
     * upload path.
     */
    public static String countKey(String res, int eventId) {
        return String.format("count_uploaded_resource_%1$s_event_%2$s", res, eventId);
    }

    /**
     * The flag is set before posting, so a second call made before the posted constructor runs is
     * still ignored.
     */
    public static void show(final HashMap<String, Object> params) {
        if (!dialogOpen) {
            dialogOpen = true;
            // close() makes the counterpart calls with the opposite arguments.
            org.cocos2d.c.d.b().a(false);
            org.cocos2d.h.c.h().r();
            org.cocos2d.h.c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new CompetitionDialog(params);
                }
            });
        }
    }

    /**
     * Can run more than once for one instance, because both dismiss() and the constructor's
     * failure paths call it. Stopping the timer first keeps later ticks from touching a closed
     * window.
     */
    private void close() {
        stopTimer();

        dialogOpen = false;
        org.cocos2d.c.d.b().a(true);
        org.cocos2d.h.c.h().s();
        // Once the event has ended and the rank reply has shown the player has no reward place,
        // closing removes the event, so it stops being listed.
        if (timeLeft <= 0 && (userRating != null || needsRefresh) && findRatingReward() == null) {
            // getEvent can return null when the event is no longer held, so removal happens only
            // when one is found.
            GameEvent event = ServiceLocator.getItemRepository().getEvent(eventId);
            if (event != null)
                ServiceLocator.getItemRepository().removeEvent(event);
        }
    }

    /**
     * Chooses the visible panel from the participation tab's checked state: the rating panel when
     * that tab is unchecked, otherwise the participation panel while time remains and the reward
     * panel once timeLeft reaches zero. It is called again after each resource choice, upload or
     * error, and it re-registers both tab listeners each time, which replace the previous ones.
     */
    private void refreshTabs() {
        final RadioButton participationTab = (RadioButton) dialog.findViewById(R.id.participationTab);
        final RadioButton ratingTab = (RadioButton) dialog.findViewById(R.id.ratingTab);

        final RelativeLayout participationLayout = (RelativeLayout) dialog.findViewById(R.id.participation_layout);
        final RelativeLayout ratingLayout = (RelativeLayout) dialog.findViewById(R.id.rating_layout);
        final RelativeLayout takeRewardLayout = (RelativeLayout) dialog.findViewById(R.id.take_reward_layout);

        if (!participationTab.isChecked()) {
            fillLeaderboard();
            participationLayout.setVisibility(View.GONE);
            takeRewardLayout.setVisibility(View.GONE);
            ratingLayout.setVisibility(View.VISIBLE);
        } else {
            ratingLayout.setVisibility(View.GONE);
            if (timeLeft > 0) {
                fillParticipation();
                participationLayout.setVisibility(View.VISIBLE);
                takeRewardLayout.setVisibility(View.GONE);
            } else {
                fillRewardTab();
                participationLayout.setVisibility(View.GONE);
                takeRewardLayout.setVisibility(View.VISIBLE);
            }
        }

        // A tab click on the rating side fetches fresh ratings before drawing, whereas the
        // participation side redraws from the current fields without a request.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                if (!participationTab.isChecked())
                {
                    // Passing a callback makes requestRatings() ask for the rank with
                    // errorIfNotInTop set to 1. The panel switch happens in both outcomes, so a
                    // failed request still shows whatever leaderboard data is already held.
                    requestRatings(new ResponseCallback() {
                        @Override
                        public void onSuccess(Object args) {
                            // requestRatings() already stores this rank data before calling back;
                            // the extra null check keeps an earlier rank when the reply has no
                            // data.
                            HashMap<String, Object> data = (HashMap<String, Object>)((HashMap<String, Object>)args).get("data");
                            if (data != null)
                                userRating = data;
                            fillLeaderboard();
                            participationLayout.setVisibility(View.GONE);
                            takeRewardLayout.setVisibility(View.GONE);
                            ratingLayout.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onFailure() {
                            fillLeaderboard();
                            participationLayout.setVisibility(View.GONE);
                            takeRewardLayout.setVisibility(View.GONE);
                            ratingLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
                else {
                    ratingLayout.setVisibility(View.GONE);
                    if (timeLeft > 0) {
                        participationLayout.setVisibility(View.VISIBLE);
                        takeRewardLayout.setVisibility(View.GONE);
                        fillParticipation();
                    } else {
                        fillRewardTab();
                        participationLayout.setVisibility(View.GONE);
                        takeRewardLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        participationTab.setOnClickListener(listener);
        ratingTab.setOnClickListener(listener);
    }

    /**
     * Snaps the scroll back to the previous child boundary, assuming every child has the first
     * child's width, which must be non-zero for the modulo. For example, with 200-pixel children,
     * scrollX 450 moves to 400 and scrollX 400 moves to 200; at 0 nothing moves.
     */
    private void scrollLeft(final HorizontalScrollView scrollView, final ImageView arrowLeft, final ImageView arrowRight, final LinearLayout layout) {
        int currentScrollX = scrollView.getScrollX();
        if(layout.getChildCount() > 0) {
            // A colour matrix with saturation 0 turns an arrow grey; an arrow is greyed when the
            // scroll sits at its end.
            ColorMatrix x = new ColorMatrix();
            x.setSaturation(0.0f);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(x);
            int scrollWidth = layout.getChildAt(0).getWidth();
            int i = (currentScrollX % scrollWidth);
            if (i != 0)
                scrollView.scrollTo(currentScrollX - i, scrollView.getScrollY());
            else if (i == 0 && currentScrollX != 0)
                scrollView.scrollTo(currentScrollX - scrollWidth, scrollView.getScrollY());
            // Checks the new scroll position and greys the left arrow at the start or the right
            // arrow when the visible width reaches the total width of the children; otherwise both
            // arrows stay in colour.
            if(scrollView.getScrollX() == 0){
                arrowLeft.setColorFilter(filter);
                arrowRight.setColorFilter(null);
            }
            else if (scrollView.getScrollX() + scrollView.getWidth() >= scrollWidth * layout.getChildCount()){
                arrowRight.setColorFilter(filter);
                arrowLeft.setColorFilter(null);
            }
            else{
                arrowLeft.setColorFilter(null);
                arrowRight.setColorFilter(null);
            }

        }
    }

    /**
     * Advances to the next child boundary, on the same equal-width assumption. With 200-pixel
     * children, scrollX 450 gives i = 150 and moves to 600, and scrollX 400 gives i = 200 and also
     * moves to 600. HorizontalScrollView keeps the target within its scroll range.
     */
    private void scrollRight(final HorizontalScrollView scrollView, final ImageView arrowLeft, final ImageView arrowRight, final LinearLayout layout) {
        int currentScrollX = scrollView.getScrollX();
        if(layout.getChildCount() > 0) {
            ColorMatrix x = new ColorMatrix();
            x.setSaturation(0.0f);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(x);
            int scrollWidth = layout.getChildAt(0).getWidth();
            int i = scrollWidth - (currentScrollX % scrollWidth);
            if (i != 0)
                scrollView.scrollTo(currentScrollX + i, scrollView.getScrollY());
            else if (i == 0 && currentScrollX != 0)
                scrollView.scrollTo(currentScrollX + scrollWidth, scrollView.getScrollY());
            // Same end-of-range greying as scrollLeft, computed from the position after the
            // scroll.
            if(scrollView.getScrollX() == 0){
                arrowLeft.setColorFilter(filter);
                arrowRight.setColorFilter(null);
            }
            else if (scrollView.getScrollX() + scrollView.getWidth() >= scrollWidth * layout.getChildCount()){
                arrowRight.setColorFilter(filter);
                arrowLeft.setColorFilter(null);
            }
            else{
                arrowLeft.setColorFilter(null);
                arrowRight.setColorFilter(null);
            }

        }
    }

    /**
     * Wires the reward-row arrows and the scroll view to the given row. The left arrow starts grey
     * to mark the start position.
     */
    private void setupArrows(final LinearLayout layout){
        final ImageView arrowLeft = (ImageView) dialog.findViewById(R.id.arrowLeft);
        final ImageView arrowRight = (ImageView) dialog.findViewById(R.id.arrowRight);
        final HorizontalScrollView scrollView = (HorizontalScrollView) dialog.findViewById(R.id.horizontalScrollView1);
        arrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollLeft(scrollView, arrowLeft, arrowRight, layout);
            }
        });
        arrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollRight(scrollView, arrowLeft, arrowRight, layout);
            }
        });
        ColorMatrix x = new ColorMatrix();
        x.setSaturation(0.0f);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(x);
        arrowLeft.setColorFilter(filter);
        // Returning false leaves the touch to the scroll view, so dragging still scrolls; the
        // listener only refreshes the arrow greying from the current position on each touch event.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(layout.getChildCount() > 0) {
                    if(scrollView.getScrollX() == 0){
                        arrowLeft.setColorFilter(filter);
                        arrowRight.setColorFilter(null);
                    }
                    else if (scrollView.getScrollX() + scrollView.getWidth() >= layout.getChildAt(0).getWidth() * layout.getChildCount()){
                        arrowLeft.setColorFilter(null);
                        arrowRight.setColorFilter(filter);
                    }
                    else{
                        arrowLeft.setColorFilter(null);
                        arrowRight.setColorFilter(null);
                    }
                }
                return false;
            }
        });
    }

    /**
     * Redraws the rating panel from leaders and userRating without any request of its own. The
     * leader rows are cleared first, so repeated calls do not stack cells. With no leaders, it
     * hides the list and pager and shows the empty text instead.
     */
    private void fillLeaderboard() {
        RelativeLayout scrollRatingArrowLayout = (RelativeLayout) dialog.findViewById(R.id.scrollRatingArrowLayout);
        RelativeLayout leadersListLayout = (RelativeLayout)dialog.findViewById(R.id.leadersListLayout);
        LinearLayout leadersLayout = (LinearLayout) dialog.findViewById(R.id.leadersLayout);
        TextView userPlace = (TextView) dialog.findViewById(R.id.user_place);
        TextView userNickname = (TextView) dialog.findViewById(R.id.user_nickname);
        TextView userScore = (TextView) dialog.findViewById(R.id.user_score);
        TextView pageCounter = (TextView) dialog.findViewById(R.id.pageCounter);
        TextView ratingsText = (TextView) dialog.findViewById(R.id.ratingsText);
        HashMap<String, Object> gui = (HashMap<String, Object>) eventConfig.get("windows_string_ids");

        leadersLayout.removeAllViews();
        if (leaders != null && leaders.size() > 0) {
            scrollRatingArrowLayout.setVisibility(View.VISIBLE);
            leadersListLayout.setVisibility(View.VISIBLE);
            ratingsText.setText(IslandGameController.getLocalizedStringById(R.string.competition_for_event_ratings_congrats_text));

            for(HashMap<String, Object> r : leaders) {
                View cell = createRatingCell(r);
                if (cell != null)
                    leadersLayout.addView(cell);
            }

            // Without a rank reply, the row shows placeholders and the player's own company name.
            if (userRating != null && userRating.size() > 0) {
                userPlace.setText("" + CommonUtils.toInt(userRating.get("pos")));
                userNickname.setText((String)userRating.get("companyName"));
                userScore.setText("" + CommonUtils.toInt(userRating.get("value")));
            } else {
                userPlace.setText("--");
                userNickname.setText(ServiceLocator.getSocialService().getCompanyName());
                userScore.setText("--");
            }

            final ImageView ratingArrowLeft = (ImageView) dialog.findViewById(R.id.ratingArrowLeft);
            final ImageView ratingArrowRight = (ImageView) dialog.findViewById(R.id.ratingArrowRight);
            // Page arrows change ratingPage and fetch that page with no callback; the success path
            // of requestRatings() then calls fillLeaderboard() again, which rebuilds this panel.
            // The left arrow never goes below page 1.
            final View.OnClickListener leftListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ratingPage--;
                    if (ratingPage == 0)
                        ratingPage = 1;
                    requestRatings((ResponseCallback) null);
                }
            };

            final View.OnClickListener rightListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ratingPage++;
                    int pageNum = 10;
                    if (ratingPage == pageNum)
                        ratingPage = pageNum;
                    requestRatings((ResponseCallback) null);
                }
            };

            ratingArrowLeft.setOnClickListener(leftListener);
            ratingArrowRight.setOnClickListener(rightListener);

            // The page is recomputed from the first entry's position so the counter matches the
            // data returned. For example, a first entry at pos 26 gives 26 / 25 + 1 = 2, and pos 1
            // gives page 1.
            int pos = CommonUtils.toInt(leaders.get(0).get("pos"));
            if (pos > 0)
                ratingPage = pos / 25 + 1;
            pageCounter.setVisibility(View.VISIBLE);
            pageCounter.setText(String.format("%d/10", ratingPage));

            ColorMatrix x = new ColorMatrix();
            x.setSaturation(0.0f);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(x);

            // Page 1 greys and disables the left arrow, page 10 greys and disables the right one,
            // and any other page enables both.
            if (ratingPage == 1) {
                ratingArrowLeft.setColorFilter(filter);
                ratingArrowLeft.setEnabled(false);
            } else if (ratingPage == 10) {
                ratingArrowRight.setColorFilter(filter);
                ratingArrowRight.setEnabled(false);
            } else {
                ratingArrowLeft.setColorFilter(null);
                ratingArrowRight.setColorFilter(null);
                ratingArrowLeft.setEnabled(true);
                ratingArrowRight.setEnabled(true);
            }
        } else {
            scrollRatingArrowLayout.setVisibility(View.GONE);
            pageCounter.setVisibility(View.GONE);
            ratingsText.setVisibility(View.VISIBLE);
            ratingsText.setText(IslandGameController.getLocalizedStringById(R.string.competition_for_event_ratings_empty_text));
            leadersListLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one leaderboard row, or returns null for a null entry; the caller skips nulls. The
     * row is inflated without a parent and then added to the leader list.
     */
    private View createRatingCell(HashMap<String, Object> data) {
        final View view;
        if (data != null) {
            Activity host = org.cocos2d.h.c.h().b();
            LayoutInflater inflater = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.competition_for_event_rating_cell, null, false);

            final ImageView rankImage = (ImageView) view.findViewById(R.id.rankImage);
            final ImageView gotoButton = (ImageView) view.findViewById(R.id.gotoButton);
            TextView place = (TextView) view.findViewById(R.id.place);
            TextView nickname = (TextView) view.findViewById(R.id.nickname);
            TextView score = (TextView) view.findViewById(R.id.score);

            String nicknameStr = (String)data.get("companyName");
            final String uid = (String)data.get("uid");
            String scoreStr = String.valueOf(data.get("value"));
            int pos = CommonUtils.toInt(data.get("pos"));

            place.setText("" + pos);
            nickname.setText(nicknameStr);
            score.setText(scoreStr);

            // the player's own entry gets no visit button
            if(uid != null && uid.equals(ServiceLocator.getSocialService().getUid()))
                gotoButton.setVisibility(View.GONE);

            // Visiting another player's island dismisses this window first, which runs close().
            if (uid != null) {
                gotoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    dialog.dismiss();
                    ServiceLocator.getGameController().visitFriend(uid);
                    }
                });
            } else
                gotoButton.setVisibility(View.GONE);

            // A position of 0 or below also passes this check and gets the default icon from
            // getStarIcon().
            if (pos <= 3) {
                rankImage.setImageResource(getStarIcon(pos));
                rankImage.setVisibility(View.VISIBLE);
            }
        } else
            view = null;
        return view;
    }

    /**
     * Positions 1 to 3 get gold, silver and bronze stars; any other value gets the metal star.
     */
    private static int getStarIcon(int pos) {
        int icon;
        switch (pos) {
            case 1: icon = R.drawable.icon_star_gold; break;
            case 2: icon = R.drawable.icon_star_silver; break;
            case 3: icon = R.drawable.icon_star_bronze; break;
            default: icon = R.drawable.star_metal; break;
        }
        return icon;
    }

    /**
     * Fills the participation panel. The displayed value is the committed points across all
     * resources plus the pending units of the current resource times its rate. For example, with
     * wood at 10 units and rate 2, stone at 5 units and rate 3, and 14 wood pending against a
     * stored 10, it shows 35 + 4 × 2 = 43. The method also starts the countdown timer if none is
     * running.
     */
    private void fillParticipation() {
        ImageView rewardChestInfo = (ImageView) dialog.findViewById(R.id.rewardChestInfo);
        ImageView rewardChestImage = (ImageView) dialog.findViewById(R.id.rewardChestImage);
        final ImageView btnMinus = (ImageView) dialog.findViewById(R.id.btn_minus);
        final ImageView btnPlus = (ImageView) dialog.findViewById(R.id.btn_plus);
        ImageView infoButtonRes = (ImageView) dialog.findViewById(R.id.infoButton_res);
        final ImageView eventBox = (ImageView) dialog.findViewById(R.id.event_box);
        final ImageView buildingInfo = (ImageView) dialog.findViewById(R.id.buildingInfo);
        final ImageView timeLeftBg = (ImageView) dialog.findViewById(R.id.timeLeftBgImage);
        ImageView buildingImage = (ImageView) dialog.findViewById(R.id.buildingImage);
        final ImageView resBoxIcon = (ImageView) dialog.findViewById(R.id.resBoxIcon);
        final TextView resCountText = (TextView) dialog.findViewById(R.id.resCountText);
        final TextView timerText = (TextView) dialog.findViewById(R.id.timerText);
        final TextView inBoxCount = (TextView) dialog.findViewById(R.id.inBoxCount);
        TextView inBoxCountText = (TextView) dialog.findViewById(R.id.inBoxCountText);
        TextView participationText = (TextView) dialog.findViewById(R.id.participationText);
        TextView timeLeftText = (TextView) dialog.findViewById(R.id.timeLeftText);
        Button uploadButton = (Button) dialog.findViewById(R.id.uploadButton);
        LinearLayout uploadedPointsLayout = (LinearLayout) dialog.findViewById(R.id.uploadedPointsLinear);
        RelativeLayout buildingLayout = (RelativeLayout) dialog.findViewById(R.id.buildingLayout);
        final RelativeLayout btnLayout = (RelativeLayout) dialog.findViewById(R.id.btnLayout);
        final ImageButton takeButton = (ImageButton) dialog.findViewById(R.id.take_btn);

        final String rewardBuilding = String.valueOf(eventConfig.get("reward_building"));
        // Committed points across all of the event's resources, read from the stored counters.
        final int uploadedPoints = calcUploadedPoints();

        final long oldUploadedCount = AchievementManager.getInstance().getCounter(countKey(currentResource, eventId));

        if (eventConfig.get("reward_building") != null) {
            uploadedPointsLayout.setVisibility(View.GONE);
            buildingLayout.setVisibility(View.VISIBLE);
            // The reward building can be placed only if the config does not mark it as not for
            // points, the player's points reach its rating_point, and none is on the map yet.
            final boolean placeable;
            if (CommonUtils.toBoolean(eventConfig.get("rewardBuildingNotForPoints"))) {
                placeable = false;
            } else {
                placeable = CommonUtils.toInt(ServiceLocator.getKeyValueStore().getBuildingInfo(rewardBuilding).get("rating_point")) <= uploadedPoints
                            && ServiceLocator.getMapController().getBuildingCount(rewardBuilding) < 1;
            }
            View.OnClickListener openBuildingWindowListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When it cannot be placed, the info window opens in buy mode. Its action
                    // dismisses this window and, if the layer manager allows the building, sends
                    // the hide events and then the place event.
                    final boolean needToBuy = !placeable;
                    BuildingInfoWindow.show(rewardBuilding, needToBuy, false, false, null, new BuildingInfoWindow.ActionCallback() {
                        @Override
                        public void perform() {
                            dialog.dismiss();
                            if (ServiceLocator.getMapController().getLayerManager().canPlace(rewardBuilding)) {
                                SoundManager.playEffect(R.raw.mouse_click);
                                final HashMap<String, Object> event = new HashMap<String, Object>();
                                EventBus.getInstance().notifyListeners("ActionHideShop", null, null);
                                EventBus.getInstance().notifyListeners("ActionValentineWindowHide", null, null);
                                EventBus.getInstance().notifyListeners("ActionCloseChestPursuit", null, null);
                                EventBus.getInstance().notifyListeners("ActionPlaceBuilding", event, rewardBuilding);
                            }
                        }
                    });
                }
            };
                if (placeable) {
                    btnLayout.setVisibility(View.VISIBLE);
                    btnLayout.setOnClickListener(openBuildingWindowListener);
                    takeButton.setOnClickListener(openBuildingWindowListener);
                }
                else
                    btnLayout.setVisibility(View.GONE);
                buildingInfo.setOnClickListener(openBuildingWindowListener);
                buildingImage.setOnClickListener(openBuildingWindowListener);

            buildingImage.setImageBitmap(CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(String.valueOf(eventConfig.get("reward_building")))));

        } else {
            buildingLayout.setVisibility(View.GONE);
            timeLeftText.setVisibility(View.VISIBLE);
            uploadedPointsLayout.setVisibility(View.VISIBLE);
            resCountText.setText(""
                + (uploadedPoints + (uploadedCount - oldUploadedCount) * getResourceRate(currentResource)));
        }

        // With automatic upload, the manual plus, minus and upload controls are hidden and the box
        // count comes from a separate counter keyed by event id.
        boolean autoUpload = CommonUtils.toBoolean(eventConfig.get("pointsAutoUpload"));
        if (autoUpload) {
            dialog.findViewById(R.id.plus_minus_layout).setVisibility(View.GONE);
            dialog.findViewById(R.id.uploadingResLayout).setVisibility(View.GONE);
            uploadButton.setVisibility(View.GONE);
            dialog.findViewById(R.id.event_box_info).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.event_box_info).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    org.cocos2d.h.c.h().b().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String fullText = IslandGameController.getLocalizedStringById(R.string.competition_for_basket_balloon_hint_text);
                            String title = IslandGameController.getLocalizedStringById(R.string.birthdayBasketTitle);
                            String buttonText = IslandGameController.getLocalizedStringById(R.string.buttonOkText);
                            Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap(ServiceLocator.getUserProfile().getInventory().getIconName("balloon"));
                            MessageDialog dialog = new MessageDialog(title, fullText,
                                    buttonText, null, null, null, null, false, null);
                            dialog.setImage(bitmap);
                        }
                    });
                }
            });
            inBoxCount.setText("" + AchievementManager.getInstance().getCounter("count_competition_for_event_spent_resource_" + getEventId()));
        } else {
            uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resetting both button tags restarts the press acceleration in
                    // setupResourceButtons().
                    btnMinus.setTag(0);
                    btnPlus.setTag(0);

                    // If the box still shows only the committed points, nothing is pending, so the
                    // button opens the resource chooser instead of uploading.
                    if (CommonUtils.toInt((Object) inBoxCount.getText()) == uploadedPoints) {
                        chooseResource(resBoxIcon);
                    } else {
                        // diff is the number of pending units of the current resource, i.e.
                        // uploadedCount minus the stored counter.
                        long diff = uploadedCount - AchievementManager.getInstance().getCounter(countKey(currentResource, eventId));
                        if (ServiceLocator.getUserProfile().getInventory().hasEnough(currentResource, (int) diff)) {

                            // The server receives the new total for the event rather than an
                            // increment; for example, 35 committed points plus 4 pending units at
                            // rate 2 sends 43.
                            final int points = calcUploadedPoints() + (int) diff * getResourceRate(currentResource);
                            syncPoints(points, new ResponseCallback() {
                                @Override
                                public void onSuccess(Object args) {
                                    // Inventory and counters change only after the server accepts
                                    // the sync, so a failed sync leaves both untouched, and the
                                    // pending uploadedCount is still shown after the redraw.
                                    ServiceLocator.getUserProfile().getInventory().spend(currentResource, (long) (int) diff);
                                    AchievementManager.getInstance().setCounter(points, "count_" + eventSubtype + "_uploaded_points");
                                    AchievementManager.getInstance().setCounter(uploadedCount, countKey(currentResource, eventId));
                                    refreshTabs();
                                }

                                @Override
                                public void onFailure() {
                                    refreshTabs();
                                }
                            });
                        } else {
                            WindowUtils.showNotEnoughResourcesDialog();
                        }
                    }
                }
            });
            resBoxIcon.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("icons/" + ServiceLocator.getUserProfile().getInventory().getIconName(currentResource)));
            infoButtonRes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    chooseResource(resBoxIcon);
                }
            });
            resBoxIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    chooseResource(resBoxIcon);
                }
            });
            eventBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    chooseResource(resBoxIcon);
                }
            });


            ColorMatrix x = new ColorMatrix();
            x.setSaturation(0.0f);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(x);
            setupResourceButtons(btnPlus, btnMinus, inBoxCount, filter);
            // Same committed-plus-pending formula as in the non-automatic branch above.
            inBoxCount.setText("" + (uploadedPoints + (uploadedCount - oldUploadedCount) * getResourceRate(currentResource)));
        }



        HashMap<String, Object> gui = (HashMap<String, Object>)eventConfig.get("windows_string_ids");
        String participationTextString = IslandGameController.getLocalizedString(
                String.valueOf(gui.get("participationText")));
        String inBoxCountTextString = IslandGameController.getLocalizedString(
                String.valueOf(gui.get("inBoxCountText")));
        participationText.setText(participationTextString);
        inBoxCountText.setText(inBoxCountTextString);

        if (eventConfig.containsKey("box_image")) {
            String boxImage = String.valueOf(eventConfig.get("box_image"));
            eventBox.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(boxImage));
        }

        if(timeLeft == 0) {
            timerText.setText(IslandGameController.getLocalizedStringById(R.string.eventExpiredShort));
            stopTimer();
        } else {
            timerText.setText(IslandUtils.formatClock((int) timeLeft, true));
        }

        // The first chest id picks the chest image, so chest_ids must be non-empty.
        String chestId = String.valueOf(((ArrayList)eventConfig.get("chest_ids")).get(0));
        rewardChestImage.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("competitions/" + chestId + ".png"));

        setupChestInfo(rewardChestInfo, true);
        setupChestInfo(rewardChestImage, true);


        // Only one timer runs per window; stopTimer() clears the field so a later fill can start a
        // new one.
        if (timerExecutor == null) {
            timerExecutor = new ScheduledThreadPoolExecutor(1);
            // Ticks once per second on the executor's thread and posts each update back to the
            // handler that also builds the window. The clock shows the current value and then
            // decrements, so it stops at 0 and then shows the expired text.
            timerExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    org.cocos2d.h.c.h().f().post(new Runnable() {
                        @Override
                        public void run() {
                            if(timeLeft - 1 >= 0) {
                                timerText.setText(IslandUtils.formatClock((int)timeLeft, true));
                                timeLeft--;
                            } else
                                timerText.setText(IslandGameController.getLocalizedStringById(R.string.eventExpiredShort));

                            // An event that was still running when the window opened closes the
                            // window as soon as the countdown runs out.
                            if (serverTimeLeft > 0 && timeLeft <= 0) {
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }, 1000, 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The local index shadows the field of the same name and passes the position of the current
     * resource to the chooser; indexOf gives -1 if that resource is not in the list.
     */
    private void chooseResource(final ImageView view) {
        int currentResource = 0;

        if(getResources().size() > 0)
            currentResource = getResources().indexOf(this.currentResource);

        ChooseResourceDialog.show(eventSubtype, getResources(), currentResource, new ChooseResourceDialog.ResourceSelectListener() {
            @Override
            public void onSelect(String res) {
                CompetitionDialog.this.currentResource = res;
                Bitmap resIcon = ServiceLocator.getAssetLoader().loadBitmap(
                        "icons/" + ServiceLocator.getUserProfile().getInventory().getIconName(CompetitionDialog.this.currentResource));
                view.setImageBitmap(resIcon);
                CompetitionDialog.this.resourceRate = getResourceRate(CompetitionDialog.this.currentResource);
                // Switching resources resets the pending count to the stored counter of the new
                // resource, which discards anything pending for the previous one.
                CompetitionDialog.this.initialUploadCount = CompetitionDialog.this.uploadedCount
                        = AchievementManager.getInstance().getCounter(countKey(CompetitionDialog.this.currentResource, CompetitionDialog.this.eventId));
                refreshTabs();
            }
        });
    }

    /**
     * shutdownNow cancels the repeating tick; the field is nulled so a second call does nothing
     * and a later fill can start a fresh executor.
     */
    private void stopTimer() {
        if (timerExecutor != null) {
            timerExecutor.shutdownNow();
            timerExecutor = null;
        }
    }

    /**
     * Fills the reward panel for the player's place. With no matching rating reward, it hides the
     * chest and the claim button and shows the not-in-top text instead.
     */
    private void fillRewardTab() {
        ImageView chestImage = (ImageView) dialog.findViewById(R.id.chestImage);
        final ImageView chestRoundFrame = (ImageView) dialog.findViewById(R.id.chestRoundFrame);
        ImageView awardInfo = (ImageView) dialog.findViewById(R.id.awardInfo);
        TextView rewardText = (TextView) dialog.findViewById(R.id.rewardText);
        LinearLayout rewardLinear = (LinearLayout) dialog.findViewById(R.id.rewardLinear);
        RelativeLayout awardMainLayout = (RelativeLayout) dialog.findViewById(R.id.awardMainLayout);
        RelativeLayout button1Layout = (RelativeLayout) dialog.findViewById(R.id.button1Layout);
        Button getRewardButton = (Button) dialog.findViewById(R.id.getRewardButton);

        setupArrows(rewardLinear);

        HashMap<String, Object> gui = (HashMap<String, Object>)eventConfig.get("windows_string_ids");
        String rewardTextString = IslandGameController.getLocalizedString(String.valueOf(gui.get("rewardText")));

        final HashMap<String, Object> rating = findRatingReward();
        if (rating != null) {
            chestImage.setVisibility(View.VISIBLE);
            chestRoundFrame.setVisibility(View.VISIBLE);
            awardInfo.setVisibility(View.VISIBLE);
            awardMainLayout.setVisibility(View.VISIBLE);
            button1Layout.setVisibility(View.VISIBLE);

            String chestImageString = String.valueOf(rating.get("icon"));
            chestImage.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("competitions/" + chestImageString));
            setupChestInfo(awardInfo, false);

            // rewardText is a format string from the config that takes the player's place as its
            // argument.
            rewardText.setText(String.format(rewardTextString, getUserPlace()));

            ArrayList<HashMap<String, Object> > rewards = convertRewards((ArrayList<HashMap<String, Object> >)rating.get("items"));

            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("items", rewards);
            // The items are rolled once, when the panel is filled, so the cells shown below are
            // the same RewardItem list that the claim spawns on the map.
            final BonusTable bonusTable = new BonusTable();
            bonusTable.fillFromMap(data, "competition_for_event_" + eventId + "_reward");
            final ArrayList<RewardItem> chestRewards = bonusTable.rollDefault();

            getRewardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The claim is confirmed with the server first; only on success are the items
                    // spawned, the bonus applied, the game saved and the event removed, so an
                    // event cannot be claimed twice through this window. A failure shows a
                    // connection warning and leaves the window open.
                    requestRewardReceived(new ResponseCallback() {
                        @Override
                        public void onSuccess(Object args) {
                            // Выпада получаемых предметов
                            IslandMap map = ServiceLocator.getGameController().getPlayerStats();
                            IslandObject admin = map.getObjects().getObject("admin");
                            // When the tick equals 1, the spawn point uses the "admin2" object in
                            // place of "admin".
                            if (ServiceLocator.getGameController().getTick() == 1)
                                admin = map.getObjects().getObject("admin2");
                            if (admin != null) {
                                org.cocos2d.m.d adminPos = admin.getMainSprite().getPosition();
                                f adminC = admin.getMainSprite().getContentSize();
                                // Items drop at the centre of the admin sprite: its position plus
                                // half its content size on each axis.
                                org.cocos2d.m.d pos = org.cocos2d.m.d.c(adminPos.a + adminC.a / 2, adminPos.b + adminC.b / 2);
                                map.spawnItems(chestRewards, pos);
                            }

                            ServiceLocator.getServerStore().applyBonus(bonusTable);

                            ServiceLocator.getGameController().saveGame();

                            GameEvent event = ServiceLocator.getItemRepository().getEvent(eventId);
                            if (event != null)
                                ServiceLocator.getItemRepository().removeEvent(event);

                            dialog.dismiss();
                        }

                        @Override
                        public void onFailure() {
                            String clanConnectionError = IslandGameController.getLocalizedStringById(R.string.clan_connection_error);
                            String warning = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
                            String okText = IslandGameController.getLocalizedStringById(R.string.buttonOkText);
                            MessageDialog.show(warning, clanConnectionError, null, null, okText, null);
                        }
                    });
                }
            });

            rewardLinear.removeAllViews();
            for (RewardItem reward : chestRewards) {
                String type = reward.getType();
                // Premium money rewards are logged with a negative cost equal to the amount.
                if (type.equals("money2"))
                    EventLogger.getInstance().logEvent("egr", "type", "action", "itemId", "ratingReward", "cost", -reward.getAmount());

                View cell = createRewardCell(reward);
                if (cell != null)
                    rewardLinear.addView(cell);
            }
        }
        else {
            chestImage.setVisibility(View.GONE);
            chestRoundFrame.setVisibility(View.GONE);
            awardInfo.setVisibility(View.GONE);
            awardMainLayout.setVisibility(View.GONE);
            button1Layout.setVisibility(View.GONE);
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) rewardText.getLayoutParams();
            rlp.setMargins(30, rlp.topMargin, 30, 0);
            rewardText.setLayoutParams(rlp);
            rewardText.setText(IslandGameController.getLocalizedStringById(R.string.player_not_in_top_error));
        }
    }

    /**
     * Builds one reward cell. The three money and xp types use fixed large icons and hide the
     * award frame; any other type uses the inventory icon for its drop name, and with no drop name
     * the image is left as laid out.
     */
    private View createRewardCell(RewardItem data) {
        Activity host = org.cocos2d.h.c.h().b();
        Context app =  host.getApplicationContext();
        LayoutInflater inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.competition_for_event_res_cell, null, false);

        ImageView resourceImage = (ImageView) view.findViewById(R.id.resourceImageView);
        ImageView awardImage = (ImageView) view.findViewById(R.id.awardImageView);
        TextView countText = (TextView) view.findViewById(R.id.countTextView);

        String type = data.getType();
        String res = data.getDropName();
        int count = data.getCount();
        int amount = data.getAmount();

        Bitmap resImage = null;
        if (type.equals("money1")) {
            awardImage.setVisibility(View.GONE);
            resImage = ServiceLocator.getAssetLoader().loadBitmap("big_money1.png");
        } else if (type.equals("money2")) {
            awardImage.setVisibility(View.GONE);
            resImage = ServiceLocator.getAssetLoader().loadBitmap("big_money2.png");
        } else if (type.equals("xp")) {
            awardImage.setVisibility(View.GONE);
            resImage = ServiceLocator.getAssetLoader().loadBitmap("big_xp_new.png");
        } else if(res != null){
            resImage = ServiceLocator.getAssetLoader().loadBitmap("icons/" + ServiceLocator.getUserProfile().getInventory().getIconName(res));
        }

        if(resImage != null)
            resourceImage.setImageBitmap(resImage);
        // Shows the count, or the amount when the count is 0.
        countText.setText("" + (count == 0 ? amount : count));

        return view;
    }

    /**
     * Converts the server reward entries into the shape BonusTable reads. "art" becomes
     * "resource", "skill" entries with a money id become that money type, and "stat" uses the id
     * as the type. min_count and max_count are both set to count, so each entry gives a fixed
     * quantity. For example, {type: "stat", id: "xp", count: 50} becomes type "xp", value "xp" and
     * 50 to 50.
     */
    private ArrayList<HashMap<String, Object> > convertRewards(ArrayList<HashMap<String, Object> > rewards) {
        ArrayList<HashMap<String, Object> > convertedRewards = new ArrayList<HashMap<String, Object> >();
        for (HashMap<String, Object> r : rewards) {
            HashMap<String, Object> convertedReward = new HashMap<String, Object>();
            String type = String.valueOf(r.get("type"));
            String id = String.valueOf(r.get("id"));
            if (type.equals("art")) {
                type = "resource";
            } else if (type.equals("skill")) {
                if (id.equals("money1")) {
                    id = "money1";
                    type = "money1";
                } else if (id.equals("money2")) {
                    id = "money2";
                    type = "money2";
                }
            } else if (type.equals("stat")) {
                type = id;
            }

            convertedReward.put("type", type);
            convertedReward.put("value", id);
            convertedReward.put("min_count", CommonUtils.toInt(r.get("count")));
            convertedReward.put("max_count", CommonUtils.toInt(r.get("count")));
            convertedReward.put("weight", CommonUtils.toDouble(r.get("weight")));
            convertedRewards.add(convertedReward);
        }

        return convertedRewards;
    }

    /**
     * Wires the plus and minus buttons that move uploadedCount between the stored counter and the
     * inventory amount of the current resource, updating the box with the committed points plus
     * pending units times the rate. The view tags count the steps taken in a row and drive the
     * acceleration.
     */
    private void setupResourceButtons(final ImageView btnPlus, final ImageView btnMinus, final TextView countText, final ColorMatrixColorFilter filter) {
        final int baseCount = calcUploadedPoints();
        AchievementManager am = AchievementManager.getInstance();
        String userResourceKey = countKey(currentResource, eventId);
        // Minus starts disabled when nothing is pending, and plus starts disabled when the
        // inventory holds none of the resource.
        if (am.getCounter(userResourceKey) - uploadedCount == 0) {
            btnMinus.setEnabled(false);
            btnMinus.setColorFilter(filter);
        }
        else {
            btnMinus.setEnabled(true);
            btnMinus.setColorFilter(null);
        }

        if (ServiceLocator.getUserProfile().getInventory().getCount(currentResource) == 0) {
            btnPlus.setEnabled(false);
            btnPlus.setColorFilter(filter);
        }
        else {
            btnPlus.setEnabled(true);
            btnPlus.setColorFilter(null);
        }

        btnPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnMinus.setTag(0);
                // the step grows the longer the button is pressed in a row
                int tag = CommonUtils.toInt(view.getTag());
                long delta = 1;
                // Step sizes are 1 until the tag reaches 20, then 5 until 50, then 10 until 100,
                // then 50. Starting from tag 0, this means 20 single steps, 6 steps of 5 and 5
                // steps of 10 before steps of 50 begin.
                if (tag < 20) {
                } else if (tag >= 20 && tag < 50) {
                    delta = 5;
                } else if (tag >= 50 && tag < 100) {
                    delta = 10;
                } else {
                    delta = 50;
                }

                int newTag = (int) (tag + delta);
                String res = currentResource;
                // A resource whose name is the literal string "null" is not counted up, although
                // the tag still advances.
                if (!res.equals("null")) {
                    long oldCount = AchievementManager.getInstance().getCounter(countKey(currentResource, eventId));
                    long newCount = uploadedCount;
                    long resCount = ServiceLocator.getUserProfile().getInventory().getCount(res);
                    // When the step would reach or pass the inventory amount, it is shrunk to
                    // exactly what remains and plus is disabled. For example, with stored 10,
                    // uploadedCount 14 and 6 in inventory, a step of 5 gives 14 + 5 - 10 = 9 ≥ 6,
                    // so delta becomes 6 - 14 + 10 = 2 and pending reaches 6.
                    if ((newCount + delta) - oldCount >= resCount) {
                        delta = resCount - newCount + oldCount;
                        btnPlus.setEnabled(false);
                        btnPlus.setColorFilter(filter);
                    }
                    // The step is applied only if the inventory covers the whole new pending
                    // amount, not just this one step.
                    if (ServiceLocator.getUserProfile().getInventory().hasEnough(res, (int) (newCount + delta - oldCount))) {
                        uploadedCount += delta;
                        newCount += delta; // = uploadedCount
                        countText.setText(String.valueOf(baseCount + (newCount - oldCount) * getResourceRate(currentResource)));
                        if (newCount > oldCount) {
                            btnMinus.setEnabled(true);
                            btnMinus.setColorFilter(null);
                        }
                    } else {
                        if (newCount + delta - oldCount == resCount) {
                            WindowUtils.showNotEnoughResourcesDialog();
                            btnMinus.setEnabled(false);
                            btnMinus.setColorFilter(filter);
                        }
                    }
                }

                view.setTag(newTag);
            }
        });

        // Lowers the pending count by an accelerating step and never goes below the stored
        // counter.
        btnMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnPlus.setTag(0);
                int tag = CommonUtils.toInt(view.getTag());
                long delta = 1;
                if (tag < 20) {
                } else if (tag >= 20 && tag < 50) {
                    delta = 5;
                } else if (tag >= 50 && tag < 100) {
                    delta = 10;
                } else {
                    delta = 50;
                }

                int newTag = (int) (tag + delta);

                long oldCount = AchievementManager.getInstance().getCounter(countKey(currentResource, eventId));
                long newCount = uploadedCount;
                String res = currentResource;
                long resCount = ServiceLocator.getUserProfile().getInventory().getCount(res);
                // Any decrease frees inventory again, so plus is re-enabled.
                if (resCount > newCount - delta) {
                    btnPlus.setEnabled(true);
                    btnPlus.setColorFilter(null);
                }
                if (resCount >= newCount - oldCount) {
                    btnPlus.setEnabled(true);
                    btnPlus.setColorFilter(null);
                }
                // The step is clamped so pending stops at zero. For example, with stored 10,
                // uploadedCount 12 and a step of 5, delta becomes 2, uploadedCount returns to 10,
                // minus is disabled and the box shows only the committed points.
                if (newCount - delta < oldCount)
                    delta = newCount - oldCount;
                uploadedCount -= delta;

                if (newCount - delta == oldCount) {
                    btnMinus.setEnabled(false);
                    btnMinus.setColorFilter(filter);
                }
                countText.setText(String.valueOf(baseCount + ((newCount - delta) - oldCount) * getResourceRate(currentResource)));

                view.setTag(newTag);
            }
        });
    }

    /**
     * Attaches a click that opens the chest info dialog. With inPursuit true it lists every chest
     * in chest_list. Otherwise it pairs each rating reward with the chest at the same index, so
     * chest_list must be at least as long as rating_rewards, and it lists that reward's item ids.
     */
    private void setupChestInfo(ImageView view, final boolean inPursuit) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String winTitle = IslandGameController.getLocalizedStringById(R.string.Gain);
                String descText = IslandGameController.getLocalizedStringById(R.string.pvp_desc_text_1);
                String buttonCloseText = IslandGameController.getLocalizedStringById(R.string.buttonCloseText);

                final ArrayList<String> titles = new ArrayList<String>();
                final ArrayList<ArrayList<String>> awards = new ArrayList<ArrayList<String>>();
                final ArrayList<String> descriptions = new ArrayList<String>();
                final ArrayList<HashMap<String, Object>> chestList = (ArrayList<HashMap<String, Object>>)eventConfig.get("chest_list");

                if (inPursuit) {
                    for (HashMap<String, Object> chestListItem : chestList) {
                        titles.add((String)chestListItem.get("id"));
                        awards.add((ArrayList<String>)chestListItem.get("possible_award"));
                        descriptions.add(IslandGameController.getLocalizedString((String)chestListItem.get("chest_desc")));
                    }
                } else {
                    forEachRatingReward(new RatingVisitor() {
                        @Override
                        public Object visit(Object object) {
                            if (object instanceof HashMap) {
                                HashMap<String, Object> data = (HashMap<String, Object>)object;
                                int i = CommonUtils.toInt(data.get("index"));
                                HashMap<String, Object> chestData = chestList.get(i);

                                String chestId = String.valueOf(chestData.get("id"));
                                String chestDesc = String.valueOf(chestData.get("chest_desc"));
                                // Rating entries whose chest id or description is missing add no
                                // title or description but still add an award list, so the award
                                // list can be longer than the titles.
                                if (!chestId.equals("null") && !chestDesc.equals("null")) {
                                    titles.add(chestId);
                                    descriptions.add(chestDesc);
                                }

                                ArrayList<HashMap<String, Object>> rewards = (ArrayList<HashMap<String, Object>>)((HashMap<String, Object>)data.get("reward")).get("items");
                                ArrayList<String> rewardArray = new ArrayList<String>();
                                for (HashMap<String, Object> reward : rewards) {
                                    String type = String.valueOf(reward.get("id"));
                                    if (!type.equals("null"))
                                        rewardArray.add(type);
                                }
                                awards.add(rewardArray);
                            }
                            return null;
                        }
                    });
                }

                HashMap<String, Object> gui = (HashMap<String, Object>)eventConfig.get("windows_string_ids");
                String ns = "";
                // A non-empty config string overrides the default text for the case where no
                // reward is selected.
                if (gui.containsKey("rewardNotSelectedText") && String.valueOf(gui.get("rewardNotSelectedText")).length() > 0)
                    ns = IslandGameController.getLocalizedString(String.valueOf(gui.get("rewardNotSelectedText")));
                else
                    ns = IslandGameController.getLocalizedStringById(R.string.competition_no_select_text);
                String gettingTextString = IslandGameController.getLocalizedStringById(R.string.Gain);

                BonusChestInfoDialog.showDeferred(winTitle, descText, titles, awards, null, buttonCloseText, descriptions, ns, 0, gettingTextString);
            }
        });
    }

    /**
     * Seconds until the running event's end time, from the current clock in seconds, clamped at 0.
     * It returns 0 when no running event has this id, so eventId must be set before calling.
     */
    public long getTimeLeft() {
        long timeLeft = 0;
        if(ServiceLocator.getItemRepository().getRunningEvent(eventId) != null) {
            timeLeft = ServiceLocator.getItemRepository().getRunningEvent(eventId).getEndTime() - (System.currentTimeMillis()/1000);
            if (timeLeft < 0) {
                timeLeft = 0;
            }
        }

        return timeLeft;
    }

    /**
     * Resources listed in the event parameters take precedence over the subtype config; the result
     * is null if neither has a list, which callers here do not check.
     */
    public ArrayList<String> getResources() {
        ArrayList<String> resources = null;
        if (eventData.containsKey("resources"))
            resources = (ArrayList<String>)eventData.get("resources");
        else if (eventConfig != null)
            resources = (ArrayList<String>)eventConfig.get("resources");

        return resources;
    }

    public int getResourceRate(String res) {
        return ServiceLocator.getUserProfile().getInventory().getPointRate(res);
    }

    public int getEventId() {
        return CommonUtils.toInt(eventData.get("eventId"));
    }

    /**
     * Falls back to the event type when no subtype is given.
     */
    public String getEventSubtype() {
        if (eventData.containsKey("eventSubtype"))
            return (String)eventData.get("eventSubtype");
        return (String)eventData.get("eventType");
    }

    /**
     * Returns 0 when no rank reply is held, which findRatingReward() treats as having no reward.
     */
    public int getUserPlace() {
        if (userRating != null)
            return CommonUtils.toInt(userRating.get("pos"));
        return 0;

    }

    /**
     * Returns the first rating reward whose range holds the player's place, or null. A range is
     * either a map from start place to length or a string "{start,length}", and it covers the
     * half-open span from start to start + length. For example, "{1,3}" gives start 1 and finish
     * 4, so places 1 to 3 match. With several keys in a map, the last one iterated is used.
     */
    public HashMap<String, Object> findRatingReward() {
        ArrayList<HashMap<String, Object> > ratingRewards = (ArrayList<HashMap<String, Object> >)eventData.get("rating_rewards");
        if (ratingRewards != null) {
            int pos = getUserPlace();
            if (pos > 0) {
                for (HashMap<String, Object> r : ratingRewards) {
                    int start = 0, finish = 0;
                    Object range = r.get("range");
                    if (range instanceof HashMap) {
                        HashMap<String, Object> places = ((HashMap<String, Object>)range);
                        for (String key : places.keySet()) {
                            start = CommonUtils.toInt((Object) key);
                            finish = start + CommonUtils.toInt(places.get(key));
                        }
                    } else if (range instanceof String) {
                        String s = ((String)range).replaceAll("\\{", "").replaceAll("\\}", "");
                        String[] p = s.split(",");
                        start = CommonUtils.toInt((Object) p[0]);
                        finish = start + CommonUtils.toInt((Object) p[1]);
                    }

                    if (pos >= start && pos < finish)
                        return r;
                }
            }
        }

        return null;
    }

    /**
     * Visits every rating reward in order, whether or not it matches the player's place, with the
     * parsed start and finish, its index and the entry itself. A single holder map is reused and
     * overwritten on each step, so a visitor must copy anything it keeps.
     */
    private void forEachRatingReward(RatingVisitor visitor) {
        ArrayList<HashMap<String, Object> > ratingRewards = (ArrayList<HashMap<String, Object> >)eventData.get("rating_rewards");
        if (ratingRewards != null) {
            int pos = getUserPlace();
            HashMap<String, Object> holder = new HashMap<String, Object>();
            holder.put("pos", pos);
            int i = 0;
            for (HashMap<String, Object> r : ratingRewards) {
                int start = 0, finish = 0;
                Object range = r.get("range");
                if (range instanceof HashMap) {
                    HashMap<String, Object> places = ((HashMap<String, Object>)range);
                    for (String key : places.keySet()) {
                        start = CommonUtils.toInt((Object) key);
                        finish = start + CommonUtils.toInt(places.get(key));
                    }
                } else if (range instanceof String) {
                    String s = ((String)range).replaceAll("\\{", "").replaceAll("\\}", "");
                    String[] p = s.split(",");
                    start = CommonUtils.toInt((Object) p[0]);
                    finish = start + CommonUtils.toInt((Object) p[1]);
                }

                holder.put("start", start);
                holder.put("finish", finish);
                holder.put("index", i);
                holder.put("reward", r);
                if (visitor != null)
                    visitor.visit(holder);
                i++;
            }
        }
    }

    /**
     * Sums the stored counter times the point rate over all of the event's resources; for example,
     * 10 wood at rate 2 and 5 stone at rate 3 give 35.
     */
    private int calcUploadedPoints() {
        int count = 0;
        for(String res : getResources()) {
            long k = AchievementManager.getInstance().getCounter(countKey(res, eventId));
            count += getResourceRate(res) * k;
        }
        return count;
    }

    /**
     * Reacts to an error reply. The two rank codes mark the state for close(), redraw and show the
     * window. Code 4 opens the island name dialog, and any other code shows the server's msg if
     * present, or a generic connection message.
     */
    public void handleError(HashMap<String, Object> response) {
        String genericError = IslandGameController.getLocalizedStringById(R.string.clan_connection_error);
        String warning = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
        String okText = IslandGameController.getLocalizedStringById(R.string.buttonOkText);

        int error = CommonUtils.toInt(response.get("error"));

        switch (error) {
            case 9014:
            case 11001:
                needsRefresh = true;
                refreshTabs();
                dialog.show();
                break;
            case 4:
                IslandNameDialog.show(new IslandNameDialog.Callback() {
                    @Override
                    public void onComplete() {
                    }
                });
                break;
            default:
                String msg = response.containsKey("msg") ? String.valueOf(response.get("msg")) : genericError;
                MessageDialog.show(warning, msg, null, null, okText, null);
                break;
        }
    }

    /**
     * The wait dialog is created on a posted runnable, so loadingDialog stays null until that
     * runnable has run.
     */
    public void showLoading() {
        hideLoading();
        if (loadingDialog == null) {
            String message = IslandGameController.getLocalizedStringById(R.string.pleaseWaitText);
            org.cocos2d.h.c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    loadingDialog = new WaitDialog(null, message);
                }
            });
        }
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public static void showConnectionError() {
        HashMap<String, Object> errorConfig = new HashMap<String, Object>();
        errorConfig.put("msg", IslandGameController.getLocalizedStringById(R.string.clan_connection_error));
        ErrorDialog.show(errorConfig);
    }

    /**
     * Wraps a callback for RequestManager. Every path clears requestInProgress before calling
     * back, so a callback can start the next request; requestRatings() chains the rank request
     * this way. noError suppresses the error dialogs, but the callback still gets onFailure.
     */
    private RequestManager.RequestListener createResponseHandler(final ResponseCallback callback, final boolean noError) {
        return new RequestManager.CancellableRequestListener() {
            @Override
            public void onRawResponse(int code, byte[] rawResponse) {
                requestInProgress = false;
                // Reply bytes are decoded with the platform default charset before parsing.
                String s = new String(rawResponse);
                HashMap<String, Object> response = RequestManager.getInstance().parseResponse(code, s);
                // A response that does not parse into a map calls onFailure.
                if (response != null) {
                    if (response.containsKey("error")) {
                        if (!noError)
                            handleError(response);
                        if (callback != null)
                            callback.onFailure();
                    } else {
                        if (callback != null)
                            callback.onSuccess(response);
                    }
                } else if (callback != null) {
                    callback.onFailure();
                }
                hideLoading();
            }

            @Override
            public void getUidList() {
                // Called on a failed request: with noError false, it shows a connection error
                // before the callback's onFailure.
                requestInProgress = false;
                if (!noError)
                    showConnectionError();
                if (callback != null)
                    callback.onFailure();
                hideLoading();
            }
        };
    }

    /**
     * offset is the one-based first position; for example, page 3 requests pos 51 with num 25.
     */
    private void requestLeaderboard(int offset, int count, ResponseCallback callback) {
        StringBuilder uri = new StringBuilder();
        uri.append("objectPursuitLeaderboard")
                .append("&pos=" + offset)
                .append("&num=" + count)
                .append("&event_id=" + eventId);
        sendRequest(true, uri.toString(), createResponseHandler(callback, false));
    }

    /**
     * errorIfNotInTop is sent as 1 or 0, and the third argument becomes the handler's noError
     * flag.
     */
    private void requestUserRank(int errorIfNotInTop, ResponseCallback callback, boolean usePursuitClass) {
        StringBuilder uri = new StringBuilder();
        uri.append("objectPursuitUserRank")
                .append("&event_id=" + eventId)
                .append("&errorIfNotInTop=" + errorIfNotInTop);
        sendRequest(true, uri.toString(), createResponseHandler(callback, usePursuitClass));
    }

    /**
     * The server receives the event id as the only key of a JSON object, with an empty value,
     * URL-encoded into rewardIds.
     */
    private void requestRewardReceived(ResponseCallback callback) {
        StringBuilder uri = new StringBuilder();
        HashMap<String, String> payload = new HashMap<String, String>();
        payload.put("" + eventId, "");
        try {
            uri.append("rewardReceived")
                    .append("&rewardType=objectPursuit")
                    .append("&rewardIds=" + URLEncoder.encode(new JSONObject(payload).toString(), "UTF-8"));
            sendRequest(true, uri.toString(), createResponseHandler(callback, false));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the event's new point total as a JSON object keyed by event id. An encoding exception
     * is only printed, in which case the callback is never called.
     */
    private void syncPoints(final int points, ResponseCallback callback) {
        HashMap<String, Integer> payload = new HashMap<String, Integer>();
        payload.put(String.valueOf(eventId), points);

        try {
            String uri = "sync&point_events=" + URLEncoder.encode(new JSONObject(payload).toString(), "UTF-8");
            sendRequest(true, uri, createResponseHandler(callback, false));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * While a request is in flight, a new one is dropped without calling its listener, so callers
     * waiting on a callback get no answer. The request is posted with a 7000 value and a 2 value
     * to the social service's server URL.
     */
    protected void sendRequest(boolean showLoading, final String uri, final RequestManager.RequestListener listener) {
        if (!requestInProgress) {
            requestInProgress = true;
            if (showLoading)
                showLoading();
            org.cocos2d.h.c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    RequestManager.getInstance().requestPost(ServiceLocator.getSocialService().getServerUrl(), uri, 7000, 2, listener);
                }
            });
        }
    }

    /**
     * Fetches the current leaderboard page and then the player's rank. Only the second reply
     * updates the time left, stores userRating, redraws the leaderboard and then calls the
     * caller's onSuccess with the rank reply. With no caller callback, both failure paths just
     * redraw from the data already held.
     */
    private void requestRatings(final ResponseCallback callback) {
        ResponseCallback respCallback = new ResponseCallback() {
            @Override
            public void onSuccess(Object args) {
                @SuppressWarnings("unchecked")
                ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>)((HashMap<String, Object>)args).get("data");

                if (data != null) {
                    leaders = data;
                } else {
                    // A leaderboard reply without data counts as failure, and the rank request is
                    // skipped.
                    onFailure();
                    return;
                }

                // errorIfNotInTop is 1 only when a caller waits on the result, which means the
                // constructor or a rating tab click, not the page arrows.
                requestUserRank(callback != null ? 1 : 0, new ResponseCallback() {
                    @Override
                    public void onSuccess(Object args) {
                        HashMap<String, Object> data = (HashMap<String, Object>)((HashMap<String, Object>)args).get("data");
                        if (data != null && data.containsKey("time_left"))
                            timeLeft = serverTimeLeft = CommonUtils.toLong(data.get("time_left"));
                        // A positive server time moves the end time of each matching running event
                        // of this subtype with state 0 to now plus that many seconds, and
                        // announces the change once per event updated.
                        if (serverTimeLeft > 0) {
                            for (GameEvent event : ServiceLocator.getItemRepository().getEventsByType("resourcesCompetition", true)) {
                                if (event.getSubtype().equals(eventSubtype) && event.getState() == 0) {
                                    event.setEndTime(System.currentTimeMillis() / 1000 + serverTimeLeft);
                                    EventBus.getInstance().notifyListeners("NotificationEventsChanged", null, null);
                                }
                            }
                        }
                        if (data != null) {
                            userRating = data;
                            fillLeaderboard();
                        }
                        if (callback != null)
                            callback.onSuccess(args);
                        hideLoading();
                    }

                    @Override
                    public void onFailure() {
                        if (callback != null)
                            callback.onFailure();
                        else
                            fillLeaderboard();
                    }
                }, false);
            }

            @Override
            public void onFailure() {
                if (callback != null)
                    callback.onFailure();
                else
                    fillLeaderboard();
            }
        };
        // The page number becomes a one-based offset; page 1 asks for positions from 1 and page 2
        // from 26, always 25 entries.
        requestLeaderboard((ratingPage - 1) * 25 + 1, 25, respCallback);
    }
}
