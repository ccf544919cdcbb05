/*
 * Shows a countdown window for the active "facebookConnect" event with two steps, connecting the
 * account and then opening the community page, plus a reward that can be claimed once both are
 * done. The static show method guards with a flag, pauses the director and touch dispatch, and
 * posts construction to the OpenGL view. createLandScapeDialog builds the views, reads the event's
 * start and end times, and starts a one-thread executor. Every second the executor runs
 * updateTimer and setVisibilities, which push view changes through runOnUiThread. On dismiss,
 * cleanup is queued to the GL thread. showAward turns the configured gifts into a reward window or
 * a notice.
 */
package com.garsanex.android.island.ui;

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

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BlueprintsManager;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.blueprints.BlueprintPart;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.SocialHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class FacebookEventWindow extends WindowDialog {

    /**
     * Carries the countdown seconds and the options map from show into the instance.
     * createLandScapeDialog copies them into mTimer and mOptions.
     */
    private class Params {
        public HashMap<String, Object> options;
        public long time;

        public Params(long time, HashMap<String, Object> options) {
            this.options = options;
            this.time = time;
        }
    }

    private Button mButtonConnectToFB;
    private Button mButtonGotoFBGroup;
    private ImageView mImageFBConnectedCheck;
    private ImageView mImageFBGroupVisited;

    private Params mParams;

    /**
     * Static flag shared by all instances. It is set in show and cleared in dismiss cleanup or
     * initDialogFail, so only one window can be open or pending at a time.
     */
    private static boolean sShowed = false;

    /**
     * Drives the one-second tick. It can be shut down and set to null by updateTimer when the
     * timer ends, which is why dismiss cleanup checks for null.
     */
    private ScheduledThreadPoolExecutor mExecutor;

    /**
     * State of the two steps. No code here sets either one back to false. They are set by
     * setVisibilities and by the group button.
     */
    private boolean mFacebookUsed = false;
    private boolean mFacebookGroupVisited = false;
    private TextView mTimerView;
    private HashMap<String, Object> mOptions;

    /**
     * Remaining seconds. Each tick of updateTimer lowers it by one and clamps it at zero.
     */
    private Long mTimer;
    /**
     * Both bounds are compared with the current time in seconds to compute how much of the event
     * remains.
     */
    private long mTimeStart;
    private long mTimeEnd;

    private FacebookEventWindow(long time, HashMap<String, Object> options) {
        mParams = new Params(time, options);
        createDialog();
    }

    public static void show(final long time, final HashMap<String, Object> options) {
        if (sShowed)
            return;

        sShowed = true;

        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                new FacebookEventWindow(time, options);
            }
        });
    }

    /**
     * Added to the notification center when the window is built and removed during dismiss
     * cleanup.
     */
    private NotificationObserver mNotifyUpdateWindowObserver = null;

    private void createWindow() {
        NotificationCenter.defaultCenter().addObserver(mNotifyUpdateWindowObserver);

        dialog().setContentView(R.layout.facebook_event_window);


        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dlg) {
                // Cleanup runs on the GL thread. Any exception from shutdownNow is swallowed, so
                // the flag reset, observer removal and discard still happen.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mExecutor != null) {
                                mExecutor.shutdownNow();
                            }
                        } catch (Exception e) {
                        }
                        sShowed = false;

                        NotificationCenter.defaultCenter().removeObserver(mNotifyUpdateWindowObserver);
                        discard();
                    }
                });
            }
        });


        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dlg) {
                appear();
            }
        });
    }

    private void setupWindow() {
        createWindow();

        // The "title" and "text" options replace the localized default strings when they are not
        // null.
        String title = (String) mOptions.get("title");
        TextView titleView = (TextView) dialog().findViewById(R.id.title);
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setText(Game.getStringById("fbEventTitle"));
        }

        String text = (String) mOptions.get("text");
        TextView descriptionView = (TextView) dialog().findViewById(R.id.event_description);
        if (text != null) {
            descriptionView.setText(text);
        } else {
            descriptionView.setText(Game.getStringById("fbEventText"));
        }


        //кнопки

        mTimerView = (TextView) dialog().findViewById(R.id.timerTextView);
        mButtonConnectToFB = (Button) dialog().findViewById(R.id.button_connect_fb);
        mButtonGotoFBGroup = (Button) dialog().findViewById(R.id.button_connect_fb_group);
        mImageFBConnectedCheck = (ImageView) dialog().findViewById(R.id.fb_connect_complete);
        mImageFBGroupVisited = (ImageView) dialog().findViewById(R.id.fbgroup_connect_complete);

        mButtonConnectToFB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SocialHelper.facebookConnectAndWallWrite();

                // Looks up the active event so its id can be logged with the registration.
                int eventId = ServiceLocator.getEvents().getActiveEventByType("facebookConnect").eventId();
                LogManager.instance().logEvent("facebookRegistered", "FB_eventId", eventId);
                Log.e("", "send register");
            }
        });

        mButtonGotoFBGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String facebookGroupUrl = "https://www.facebook.com/IslandGame/community";
                // The default address is replaced only when the "facebook_url" option exists and
                // its string form is not empty.
                if (mOptions.containsKey("facebook_url")) {
                    String url = String.valueOf(mOptions.get("facebook_url"));
                    if (!url.equals("")) {
                        facebookGroupUrl = url;
                    }
                }
                // The group link does nothing until the connect step is done. Once the view intent
                // starts, the step is marked visited and NotifyFacebookGroupVisited is posted at
                // once.
                if (mFacebookUsed == true) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookGroupUrl));
                    CCDirector.sharedDirector().getActivity().startActivity(i);
                    int eventId = ServiceLocator.getEvents().getActiveEventByType("facebookConnect").eventId();
                    LogManager.instance().logEvent("communityVisited", "FB_eventId", eventId);
                    Log.e("", "send visit");
                    mFacebookGroupVisited = true;
                    NotificationCenter.defaultCenter().postNotification("NotifyFacebookGroupVisited",null,null);
                }
            }
        });

        // Sets the first button state. This must come after the views above are found, because it
        // changes their visibility.
        setVisibilities();

        ((Button) dialog().findViewById(R.id.cancel_event_button)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                actionCancel();
            }
        });
        ((ImageView) dialog().findViewById(R.id.event_icon)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAward("info");
            }
        });
        ((Button) dialog().findViewById(R.id.info_button)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAward("info");
            }
        });

        ((Button) dialog().findViewById(R.id.reward_event_button)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAward("award");
            }
        });
    }

    @Override
    public void initDialogFail() {

        super.initDialogFail();
        sShowed = false;
    }

    @Override
    public void createLandScapeDialog() {
        mOptions = mParams.options;
        setupWindow();
        // activationTime is divided by 1000 so that it can be compared with timeEnd and the
        // current time in seconds.
        mTimeStart = ServiceLocator.getEvents().getActiveEventByType("facebookConnect").activationTime() / 1000;
        mTimeEnd = ServiceLocator.getEvents().getActiveEventByType("facebookConnect").timeEnd();
        mTimer = mParams.time;

        // An immediate tick fills in the timer text before the executor first runs after one
        // second. It also uses up one second of the countdown.
        updateTimer();
        setVisibilities();

        mExecutor = new ScheduledThreadPoolExecutor(1);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                updateTimer();
                setVisibilities();
            }
        };
        // Starts after one second and repeats every second, so updateTimer and setVisibilities run
        // on the executor thread, not the UI thread.
        mExecutor.scheduleAtFixedRate(runnable, 1000, 1000,
                TimeUnit.MILLISECONDS);
        dialog().show();
    }

    private void actionCancel() {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    /**
     * "award" comes from the reward button and "info" from the icon and the info button. They
     * differ only when the steps are not finished.
     */
    private void showAward(String reason) {
        ArrayList<HashMap<String, Object>> resources = new ArrayList<>();
        int money1 = 0;
        int money2 = 0;
        int xp = 0;
        ArrayList<HashMap<String, Object>> gifts = (ArrayList<HashMap<String, Object>>) mOptions.get("gifts");
        // Only "stat" gifts with the ids money1, money2 and xp are read as amounts, each count
        // parsed from a string, and a repeated id keeps its last value. Example: [{stat, money1,
        // "50"}, {resource, wood, "3"}] gives money1 = 50, and the wood entry goes into
        // final_resources below.
        for (HashMap<String, Object> item : gifts) {
            if (item.get("type").equals("stat")) {
                if (item.get("id").equals("money1")) {
                    money1 = Integer.valueOf((String) item.get("count"));
                    continue;
                }
                if (item.get("id").equals("money2")) {
                    money2 = Integer.valueOf((String) item.get("count"));
                    continue;
                }
                if (item.get("id").equals("xp")) {
                    xp = Integer.valueOf((String) item.get("count"));
                }
            }
        }

        String rewardText = (String) mOptions.get("reward_text");
        if (rewardText == null || rewardText.equals("")) {
            rewardText = Game.getStringById("rewardChestText");
        }

        String rewardTitle = (String) mOptions.get("reward_title");
        if (rewardTitle == null || rewardTitle.equals("")) {
            rewardTitle = Game.getStringById("rewardChestTitle");
        }

        final ArrayList<HashMap<String, Object>> final_resources = new ArrayList<>();

        for (HashMap<String, Object> item : gifts) {
            if (!item.get("type").equals("stat")) {
                final_resources.add(item);
            }
        }
        Resources res = CCDirector.sharedDirector().getActivity().getResources();

        final HashMap<String, Object> options = new HashMap<>();
        options.put("money1", money1);
        options.put("money2", money2);
        options.put("xp", xp);
        options.put("resources", final_resources);
        options.put("text", rewardText);
        options.put("title", rewardTitle);
        options.put("icon", "facebookEventResourcePack.png");
        // Once both steps are done, either reason opens the claim window with the take button.
        if (mFacebookUsed && mFacebookGroupVisited) {
            options.put("button", res.getString(R.string.chestButtonTake));
            final int reward_money1 = money1;
            final int reward_money2 = money2;
            final int reward_xp = xp;
            ResorcesDiscountPackInfo.show(options, true, new ResorcesDiscountPackInfo.onClickListener() {
                // Guard local to this listener, so a second Click in the same window applies no
                // rewards.
                boolean clicked = false;

                @Override
                public void Click() {
                    if (clicked) {
                        return;
                    }
                    clicked = true;

                    // Only positive amounts are applied. Zero, the default when a stat is absent,
                    // is skipped.
                    if (reward_money1 > 0) {
                        ServiceLocator.getProfileState().applyMoney1(reward_money1);
                    }
                    if (reward_money2 > 0) {
                        ServiceLocator.getProfileState().applyMoney2(reward_money2);
                    }
                    if (reward_xp > 0) {
                        ServiceLocator.getProfileState().applyExp(reward_xp);
                    }
                    for (HashMap<String, Object> _resource : final_resources) {
                        ServiceLocator.getProfileState().applyCommonItem(_resource);
                    }
                    // After paying out, the active event is set to expired and event listeners are
                    // notified. The null check covers an event that is no longer active.
                    Event event = ServiceLocator.getEvents().getActiveEventByType("facebookConnect");
                    if (event != null) {
                        event.setStatus(Event.EVENT_STATUS_EXPIRED);
                        ServiceLocator.getEvents().notifyEvents();
                    }
                    dialog().dismiss();
                }
            }, new ResorcesDiscountPackInfo.onClickListener() {
                @Override
                public void Click() {

                }
            });
        } else {
            // Before both steps are done, "award" shows a warning alert and "info" shows a preview
            // of the reward with an OK button and no listener.
            if (reason.equals("award")) {
                AlertLayer.showAlert(Game.getStringById("warningTitleText"), Game.getStringById("christmas_event_not_done"), Game.getStringById("buttonOkText"), null);
            } else
            if (reason.equals("info")) {
                options.put("button", res.getString(R.string.buttonOkText));
                ResorcesDiscountPackInfo.show(options, true, null);
            }
        }
    }

    /**
     * Runs once from createLandScapeDialog and then on each executor tick. Example: with mTimer at
     * 1, this tick makes it 0, so the executor is stopped and the window is closed on the UI
     * thread instead of the text being updated.
     */
    private void updateTimer() {
        mTimer -= 1;
        mTimer = Math.max(mTimer, 0);
        final String text;

        if (mTimer == 0) {
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mExecutor.shutdownNow();
                        mExecutor = null;
                        actionCancel();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } else {
            long diff = mTimeEnd - mTimeStart;
            long curTime = System.currentTimeMillis() / 1000;
            // Percent of the event's whole span still left. Example: start 1000, end 2000 and now
            // 1700 give 30, which is in the middle band. Above 40, between 10 and 40, and at 10 or
            // below each pick a different color.
            double timeRemain = (mTimeEnd - curTime) / (double) diff * 100;
            ColorStateList textColor = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            if (timeRemain > 40) {
                textColor = ColorStateList.valueOf(Color.parseColor("#30D451"));
            } else if (timeRemain <= 40 && timeRemain > 10) {
                textColor = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            } else if (timeRemain <= 10) {
                textColor = ColorStateList.valueOf(Color.parseColor("#ec3a36"));
            }

            // An end time of zero replaces the band choice with the middle color.
            if (mTimeEnd == 0) {
                textColor = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
            }

            // Counts above 86400 seconds use Helpers.timeStr with its flag set; shorter counts use
            // AndroidHelpers.timeStr.
            if (mTimer.intValue() > 86400) {
                text = Helpers.timeStr(mTimer.intValue(), true);
            } else {
                text = AndroidHelpers.timeStr(mTimer.intValue());
            }

            final ColorStateList finalTextColor = textColor;
            // The text and color are captured in final locals so the UI-thread runnable can apply
            // them.
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTimerView.setText(text);
                    mTimerView.setTextColor(finalTextColor);
                }
            });
        }
    }

    private void setVisibilities() {
        // When bit 0x200 of the profile flags is set, the connect step counts as done. Because
        // this is checked on every tick, the window reflects a connection made while it is open.
        if ((ServiceLocator.getProfileState().getFlags() & 0x200) > 0) {
            mFacebookUsed = true;
        }

        // A true "fbGroupVisited" option marks the second step done. The null check comes before
        // the Boolean cast is unboxed.
        if (mOptions.get("fbGroupVisited") != null && (Boolean) mOptions.get("fbGroupVisited")) {
            mFacebookGroupVisited = true;
        }

        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Not connected shows only the connect button. Connected shows its check mark and
                // the group button. Visited then hides the group button and shows the group check
                // mark.
                if (mFacebookUsed == true) {
                    mButtonConnectToFB.setVisibility(View.INVISIBLE);
                    mImageFBConnectedCheck.setVisibility(View.VISIBLE);
                    mButtonGotoFBGroup.setVisibility(View.VISIBLE);
                } else {
                    mButtonConnectToFB.setVisibility(View.VISIBLE);
                    mImageFBConnectedCheck.setVisibility(View.INVISIBLE);
                    mButtonGotoFBGroup.setVisibility(View.INVISIBLE);
                }
                if (mFacebookGroupVisited == true) {
                    mButtonGotoFBGroup.setVisibility(View.INVISIBLE);
                    mImageFBGroupVisited.setVisibility(View.VISIBLE);
                } else {
                    if (mFacebookUsed) {
                        mButtonGotoFBGroup.setVisibility(View.VISIBLE);
                    }
                    mImageFBGroupVisited.setVisibility(View.INVISIBLE);

                }
            }

        });
    }

    /**
     * The "count" string is parsed as an int. Resource types containing "resource" or "invent" go
     * to addResource, types containing "cert" go to addCert, and any other type is ignored.
     */
    public void addResource(HashMap<String, Object> resource) {
        ResourceManager profileResources = ServiceLocator.getProfileState().getResourceManager();

        String res = (String) resource.get("id");
        int count = Integer.parseInt((String) resource.get("count"));

        String resType = profileResources.resourceType(res);

        if (resType.contains("resource") || resType.contains("invent")) {
            profileResources.addResource(res, count);
        } else if (resType.contains("cert")) {
            profileResources.addCert(res, count);
        }
    }

    /**
     * Acts only on entries of type "blueprint_part". It looks up the part by id and adds the count
     * to that part's blueprint and part number. A false result is only logged.
     */
    public void addBlueprint(HashMap<String, Object> blueprint) {
        String type = (String) blueprint.get("type");
        if (type != null && type.equals("blueprint_part")) {

            BlueprintsManager blueprintsManager = ServiceLocator.getProfileState().getBlueprintManager();
            BlueprintPart blueprintPart = blueprintsManager.getBlueprintPart((String) blueprint.get("id"));

            if (!blueprintsManager.addBlueprintPart(blueprintPart.getBlueprintName(), blueprintPart.getNumber(), AndroidHelpers.getIntValue(blueprint.get("count")))) {
                Log.e("facebookConnect", "Failed to add blueprint.");
            }
        }
    }
}
