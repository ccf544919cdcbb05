/*
 * Displays a timed social-connect event in which the player links a Facebook account, then visits
 * a group page, and once both steps are done can claim the gifts listed in the event data.
 * Construction builds the views from the data map, reads the event window from the item
 * repository, and starts a one-thread scheduler. Every second the scheduler counts the remaining
 * seconds down and refreshes the step buttons, handing each view change to the activity's UI
 * thread. The dialog closes itself when the countdown reaches zero, and its dismiss listener stops
 * the scheduler and clears the static guard that keeps a single instance open.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.SocialSharing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

public class FacebookEventDialog {
    /**
     * Static guard shared by all instances; it is set before the instance is built and cleared on
     * dismiss.
     */
    private static boolean isShowing = false;
    private EventListener eventHandler;
    private Button connectButton;
    private Button connectGroupButton;
    private ImageView connectCompleteIcon;
    private ImageView groupCompleteIcon;
    private TextView timerText;
    private Dialog dialog;
    /**
     * Event start in seconds, converted from milliseconds so it matches the seconds clock used in
     * updateTimer.
     */
    private long startTime;
    private long endTime;
    /**
     * Seconds left, decremented once per updateTimer call and clamped at zero.
     */
    private Long remainingTime;
    private ScheduledThreadPoolExecutor scheduler;
    /**
     * Event description supplied by the caller: optional title, text, reward_title, reward_text,
     * facebook_url and fbGroupVisited entries, plus a required gifts list read by claimReward.
     */
    private HashMap<String, Object> eventData;
    /**
     * Both flags only ever go from false to true within an instance, and together they unlock the
     * reward.
     */
    private boolean fbConnected = false;
    private boolean groupVisited = false;

    /**
     * Calls made while a dialog is pending or open are dropped, including their remaining time and
     * data.
     */
    public static void show(final long remaining, final HashMap<String, Object> data) {
        if (!isShowing) {
            isShowing = true;
            d.b().a(false);
            c.h().r();
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new FacebookEventDialog(remaining, data);
                }
            });
        }
    }

    private FacebookEventDialog(long remaining, HashMap<String, Object> data) {
        this.eventData = data;
        // setupViews creates the dialog first, so the dismiss listener and show below can use it.
        // startTime and endTime must be set before the first updateTimer call because that method
        // divides by their span.
        setupViews();
        this.startTime = ServiceLocator.getItemRepository().getEvent("facebookConnect").getStartTimeMillis() / 1000;
        this.endTime = ServiceLocator.getItemRepository().getEvent("facebookConnect").getEndTime();
        this.remainingTime = Long.valueOf(remaining);
        // Runs immediately so the timer text is filled for the first second. With remaining 3 it
        // shows 2 here, 1 a second later, and at the next tick reaches 0 and closes.
        updateTimer();
        updateButtons();
        this.scheduler = new ScheduledThreadPoolExecutor(1);
        // A single worker thread ticks every 1000 ms after a 1000 ms delay; remainingTime drops by
        // one per tick, so the display follows the tick count rather than the wall clock.
        this.scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                FacebookEventDialog.this.updateTimer();
                FacebookEventDialog.this.updateButtons();
            }
        }, 1000L, 1000L, TimeUnit.MILLISECONDS);
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    FacebookEventDialog.this.scheduler.shutdownNow();
                } catch (Exception e) {
                }
                isShowing = false;
                c.h().s();
                d.b().a(true);
            }
        });
        this.dialog.show();
    }

    /**
     * Must run before any view lookup, since it is the only place the dialog is created.
     */
    private void createDialog() {
        EventBus.getInstance().addListener(this.eventHandler);
        Activity activity = c.h().b();
        this.dialog = new Dialog(activity, R.style.SettingsDialogTheme);
        this.dialog.setContentView(R.layout.facebook_event_window);
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (FacebookEventDialog.this.scheduler != null) {
                                FacebookEventDialog.this.scheduler.shutdownNow();
                            }
                        } catch (Exception e) {
                        }
                        isShowing = false;
                        EventBus.getInstance().removeListener(FacebookEventDialog.this.eventHandler);
                    }
                });
            }
        });
    }

    private void setupViews() {
        createDialog();
        String title = (String) this.eventData.get("title");
        TextView titleView = (TextView) this.dialog.findViewById(R.id.title);
        // A missing title or text entry falls back to the localized default string.
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setText(IslandGameController.getLocalizedString("fbEventTitle"));
        }
        String text = (String) this.eventData.get("text");
        TextView textView = (TextView) this.dialog.findViewById(R.id.event_description);
        if (text != null) {
            textView.setText(text);
        } else {
            textView.setText(IslandGameController.getLocalizedString("fbEventText"));
        }
        this.timerText = (TextView) this.dialog.findViewById(R.id.timerTextView);
        this.connectButton = (Button) this.dialog.findViewById(R.id.button_connect_fb);
        this.connectGroupButton = (Button) this.dialog.findViewById(R.id.button_connect_fb_group);
        this.connectCompleteIcon = (ImageView) this.dialog.findViewById(R.id.fb_connect_complete);
        this.groupCompleteIcon = (ImageView) this.dialog.findViewById(R.id.fbgroup_connect_complete);
        // Starts the account linking and logs it under the facebookConnect event's id; the
        // connected state itself is picked up later by updateButtons from the profile flags.
        this.connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SocialSharing.postFacebookAchievement();
                int eventId = ServiceLocator.getItemRepository().getEvent("facebookConnect").getId();
                EventLogger.getInstance().logEvent("facebookRegistered", "FB_eventId", Integer.valueOf(eventId));
                Log.e("", "send register");
            }
        });
        this.connectGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url;
                // A missing or empty facebook_url falls back to the built-in redirect address.
                if (FacebookEventDialog.this.eventData.containsKey("facebook_url")) {
                    url = String.valueOf(FacebookEventDialog.this.eventData.get("facebook_url"));
                    if (url.equals("")) {
                        url = "http://redirect.example/redirect_facebook.php";
                    }
                } else {
                    url = "http://redirect.example/redirect_facebook.php";
                }
                // Clicks before the account is connected do nothing; updateButtons keeps the
                // button hidden in that state.
                if (FacebookEventDialog.this.fbConnected) {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    c.h().b().startActivity(intent);
                    int eventId = ServiceLocator.getItemRepository().getEvent("facebookConnect").getId();
                    EventLogger.getInstance().logEvent("communityVisited", "FB_eventId", Integer.valueOf(eventId));
                    Log.e("", "send visit");
                    // Marks the step done locally at once and broadcasts it on the event bus, so
                    // the reward unlocks without waiting for eventData to change.
                    FacebookEventDialog.this.groupVisited = true;
                    EventBus.getInstance().notifyListeners("NotifyFacebookGroupVisited", null, null);
                }
            }
        });
        updateButtons();
        Button closeButton = (Button) this.dialog.findViewById(R.id.cancel_event_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FacebookEventDialog.this.dismissDialog();
            }
        });
        // The icon and the info button both open the reward preview; only the reward button uses
        // the award path, which warns when steps are unfinished.
        ImageView iconImageView = (ImageView) this.dialog.findViewById(R.id.event_icon);
        iconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FacebookEventDialog.this.claimReward("info");
            }
        });
        Button infoButton = (Button) this.dialog.findViewById(R.id.info_button);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FacebookEventDialog.this.claimReward("info");
            }
        });
        Button rewardButton = (Button) this.dialog.findViewById(R.id.reward_event_button);
        rewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FacebookEventDialog.this.claimReward("award");
            }
        });
    }

    /**
     * Plays the click sound before dismissing; the countdown's timeout also closes the dialog
     * through here.
     */
    private void dismissDialog() {
        SoundManager.playEffect(R.raw.mouse_click);
        this.dialog.dismiss();
    }

    /**
     * Splits the gifts into stat amounts and item resources and builds the reward dialog data,
     * then picks a path. If both steps are done it shows a claimable reward whatever the button;
     * otherwise award shows a warning and info shows a preview with an OK button.
     */
    private void claimReward(String buttonString) {
        int money1 = 0;
        int money2 = 0;
        int xp = 0;
        ArrayList<HashMap<String, String>> items = new ArrayList<>();
        // Throws if gifts is absent. Every gift must have a type, and each stat gift an id and a
        // numeric count string, or parsing fails.
        ArrayList<HashMap<String, Object>> gifts = (ArrayList) this.eventData.get("gifts");
        Iterator<HashMap<String, Object>> it = gifts.iterator();
        while (it.hasNext()) {
            HashMap<String, Object> gift = it.next();
            if (gift.get("type").equals("stat")) {
                if (gift.get("id").equals("money1")) {
                    // A repeated stat id overwrites rather than adds: two money1 gifts of 5 and 10
                    // leave money1 at 10.
                    money1 = Integer.valueOf((String) gift.get("count")).intValue();
                } else if (gift.get("id").equals("money2")) {
                    money2 = Integer.valueOf((String) gift.get("count")).intValue();
                } else if (gift.get("id").equals("xp")) {
                    xp = Integer.valueOf((String) gift.get("count")).intValue();
                }
            }
        }
        String reward_title = (String) this.eventData.get("reward_title");
        if (reward_title == null || reward_title.equals("")) {
            reward_title = IslandGameController.getLocalizedString("rewardChestTitle");
        }
        String reward_text = (String) this.eventData.get("reward_text");
        if (reward_text == null || reward_text.equals("")) {
            reward_text = IslandGameController.getLocalizedString("rewardChestText");
        }
        ArrayList<HashMap<String, Object>> resources = new ArrayList<>();
        Iterator<HashMap<String, Object>> it2 = gifts.iterator();
        while (it2.hasNext()) {
            HashMap<String, Object> gift2 = it2.next();
            // Every non-stat gift is passed through unchanged as a resource map for addResource.
            if (!gift2.get("type").equals("stat")) {
                resources.add(gift2);
            }
        }
        Resources res = c.h().b().getResources();
        HashMap<String, Object> data = new HashMap<>();
        data.put("money1", Integer.valueOf(money1));
        data.put("money2", Integer.valueOf(money2));
        data.put("xp", Integer.valueOf(xp));
        data.put("resources", resources);
        data.put("text", reward_text);
        data.put("title", reward_title);
        data.put("icon", "facebookEventResourcePack.png");
        // Final copies let the anonymous callback capture the totals, since the loop variables are
        // reassigned and cannot be captured directly.
        final int i = money1;
        final int i2 = money2;
        final int i3 = xp;
        final ArrayList<HashMap<String, Object>> arrayList = resources;
        if (this.fbConnected && this.groupVisited) {
            data.put("button", res.getString(R.string.chestButtonTake));
            RewardDialog.show(data, true, new RewardDialog.Callback() {
                // Guards against the completion callback firing more than once, so the gifts are
                // granted a single time per reward dialog.
                boolean rewarded = false;

                @Override
                public void onComplete() {
                    if (!this.rewarded) {
                        this.rewarded = true;
                        // Zero or negative amounts are skipped, so only positive stats are added.
                        if (i > 0) {
                            ServiceLocator.getUserProfile().addMoney1(i);
                        }
                        if (i2 > 0) {
                            ServiceLocator.getUserProfile().addMoney2(i2);
                        }
                        if (i3 > 0) {
                            ServiceLocator.getUserProfile().addExperience(i3);
                        }
                        Iterator it = arrayList.iterator();
                        while (it.hasNext()) {
                            HashMap<String, String> res2 = (HashMap) it.next();
                            ServiceLocator.getUserProfile().addResource(res2);
                        }
                        GameEvent event = ServiceLocator.getItemRepository().getEvent("facebookConnect");
                        if (event != null) {
                            // Status 2 is written to the facebookConnect event and saved, if the
                            // repository has that event, before the event dialog closes.
                            event.setStatus(2);
                            ServiceLocator.getItemRepository().save();
                        }
                        FacebookEventDialog.this.dialog.dismiss();
                    }
                }
            }, new RewardDialog.Callback() {
                @Override
                public void onComplete() {
                }
            });
        } else if (buttonString.equals("award")) {
            MessageDialog.show(IslandGameController.getLocalizedString("warningTitleText"), IslandGameController.getLocalizedString("christmas_event_not_done"), IslandGameController.getLocalizedString("buttonOkText"), null);
        } else if (buttonString.equals("info")) {
            data.put("button", res.getString(R.string.buttonOkText));
            RewardDialog.show(data, true, null);
        }
    }

    public void updateTimer() {
        Long l = this.remainingTime;
        this.remainingTime = Long.valueOf(this.remainingTime.longValue() - 1);
        // The clamp keeps a call made after reaching zero from going negative. At zero the method
        // stops the scheduler and closes the dialog on the UI thread, skipping the display update.
        this.remainingTime = Long.valueOf(Math.max(this.remainingTime.longValue(), 0L));
        if (this.remainingTime.longValue() == 0) {
            c.h().b().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FacebookEventDialog.this.scheduler.shutdownNow();
                        FacebookEventDialog.this.scheduler = null;
                        FacebookEventDialog.this.dismissDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            return;
        }
        // Values above 86400 use IslandUtils.formatClock with its flag set; smaller values use
        // CommonUtils.formatClockTime.
        final String timeText = this.remainingTime.intValue() > 86400 ? IslandUtils.formatClock(this.remainingTime.intValue(), true) : CommonUtils.formatClockTime(this.remainingTime.intValue());
        long timeDelta = this.endTime - this.startTime;
        long currTime = System.currentTimeMillis() / 1000;
        // Percent of the event window still ahead, measured on the wall clock: start 1000, end
        // 2000, now 1700 gives 100 * 300 / 1000 = 30.
        double percentLeft = 100.0d * (((this.endTime - currTime) * 1.0d) / timeDelta);
        ColorStateList color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
        // Above 40 percent, between 10 and 40, and at or below 10 each get a distinct colour; an
        // endTime of 0 overrides this with the middle colour.
        if (percentLeft > 40.0d) {
            color = ColorStateList.valueOf(Color.parseColor("#30D451"));
        } else if (percentLeft <= 40.0d && percentLeft > 10.0d) {
            color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
        } else if (percentLeft <= 10.0d) {
            color = ColorStateList.valueOf(Color.parseColor("#ec3a36"));
        }
        if (this.endTime == 0) {
            color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
        }
        final ColorStateList finalColor = color;
        // The scheduler calls this off the UI thread, so view changes are posted to the activity's
        // UI thread.
        c.h().b().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FacebookEventDialog.this.timerText.setText(timeText);
                FacebookEventDialog.this.timerText.setTextColor(finalColor);
            }
        });
    }

    /**
     * Refreshes the two step flags from the profile and event data. It then shows either the
     * connect button or its done icon, and either the group button or its done icon; visibility 0
     * is VISIBLE and 4 is INVISIBLE.
     */
    public void updateButtons() {
        // bit 0x200 of the profile flags marks a connected Facebook account
        if ((ServiceLocator.getUserProfile().getConnectionFlags() & 512) > 0) {
            this.fbConnected = true;
        }
        // A missing fbGroupVisited entry leaves the flag as it is; a present one must be a
        // Boolean.
        if (this.eventData.get("fbGroupVisited") != null && ((Boolean) this.eventData.get("fbGroupVisited")).booleanValue()) {
            this.groupVisited = true;
        }
        c.h().b().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (FacebookEventDialog.this.fbConnected) {
                    FacebookEventDialog.this.connectButton.setVisibility(4);
                    FacebookEventDialog.this.connectCompleteIcon.setVisibility(0);
                    FacebookEventDialog.this.connectGroupButton.setVisibility(0);
                } else {
                    FacebookEventDialog.this.connectButton.setVisibility(0);
                    FacebookEventDialog.this.connectCompleteIcon.setVisibility(4);
                    FacebookEventDialog.this.connectGroupButton.setVisibility(4);
                }
                // A visited group hides the group button even when connected, and the early return
                // stops the connected case from showing it again.
                if (FacebookEventDialog.this.groupVisited) {
                    FacebookEventDialog.this.connectGroupButton.setVisibility(4);
                    FacebookEventDialog.this.groupCompleteIcon.setVisibility(0);
                    return;
                }
                if (FacebookEventDialog.this.fbConnected) {
                    FacebookEventDialog.this.connectGroupButton.setVisibility(0);
                }
                FacebookEventDialog.this.groupCompleteIcon.setVisibility(4);
            }
        });
    }
}
