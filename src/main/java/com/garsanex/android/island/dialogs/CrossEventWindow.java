/*
 * Shows a scrollable event window listing stages, a countdown and a reward building, and drives
 * stage progress and reward collection for one event. showEvent guards against opening twice and
 * posts construction of the window, and the constructor builds and shows the dialog.
 * createStageView turns each entry of the event's phases list into a clickable phase or chest view
 * whose look and click action depend on its state from the CrossEvent handler. Taking a stage
 * reward advances the handler, rebuilds the stage strip and the bottom button through refresh, and
 * merges the reward into collectedRewards. grantRewards drops those rewards on the map when the
 * dialog is dismissed.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandObject;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus2.RewardItem;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.events.CrossEvent;
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

/**
 * One instance lives per opened dialog and is reachable only from its own listeners; the static
 * isWindowOpen flag is shared by all instances.
 */
public class CrossEventWindow {
    private GameEvent eventModel;
    /**
     * Options map of the event, read for the keys title, text, reward_building, fb_url, phases,
     * store_url and scheme; missing keys become the string "null" through String.valueOf.
     */
    private HashMap<String, Object> eventData;
    private LinearLayout stagesLayout = null;
    private ScheduledThreadPoolExecutor timerExecutor;
    /**
     * Event end in seconds, since it is compared against System.currentTimeMillis() / 1000.
     */
    private long endTime;
    /**
     * Numbering of stages of type phase only, used to pick the green_N or gold_N badge; reset to
     * zero before each rebuild together with itemCounter.
     */
    int phaseCounter = 0;
    /**
     * Counts every stage built so far, phase or chest, so the last stage can hide its arrow by
     * comparing with the phases list size.
     */
    int itemCounter = 0;
    private TextView timerText;
    /**
     * Static guard set in showEvent and cleared in onDismissed, so while one window is open
     * further showEvent calls do nothing.
     */
    private static boolean isWindowOpen = false;
    private ArrayList<RewardItem> pendingRewards = new ArrayList<RewardItem>();
    private Button closeButton;
    private TextView buttonText;
    /**
     * Sum of stage view widths, filled by the show listener and used as the right scroll edge when
     * tinting the arrows.
     */
    private int stagesWidth;
    private ImageView leftArrow;
    private ImageView rightArrow;
    /**
     * Rewards taken from stages while the window is open; they are only handed out by grantRewards
     * when the dialog is dismissed.
     */
    private ArrayList<HashMap<String, Object>> collectedRewards = new ArrayList<HashMap<String, Object>>();
    private Dialog dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);


    /**
     * Private, so windows come only from showEvent; the constructor wires every view and ends by
     * showing the dialog itself.
     */
    private CrossEventWindow(GameEvent event) {
        dialog.setContentView(R.layout.cross_event_window);
        eventModel = event;
        eventData = event.getOptions();
        endTime = event.getTimeEnd();

        // Every way the dialog goes away, whether a close button, timer expiry or launching
        // another app, ends in onDismissed, which stops the timer and grants collected rewards.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDismissed();
            }
        });

        ((Button) dialog.findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWindow();
            }
        });

        // This listener is replaced once the refreshButton post runs, which rebinds close_but
        // depending on whether the event is finished.
        closeButton = (Button) dialog.findViewById(R.id.close_but);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWindow();
            }
        });

        ((TextView) dialog.findViewById(R.id.title)).setText(String.valueOf(eventData.get("title")));
        ((TextView) dialog.findViewById(R.id.eventText)).setText(String.valueOf(eventData.get("text")).replaceAll("\n", " "));
        buttonText = (TextView) dialog.findViewById(R.id.buttonText);
        final String rewardBuilding = String.valueOf(eventData.get("reward_building"));
        ImageView rewardImage = (ImageView) dialog.findViewById(R.id.rewardImage);
        // A failed icon decode is only logged; the image keeps whatever the layout set and the
        // click listeners are still attached.
        try {
            rewardImage.setImageBitmap(BitmapFactory.decodeStream(ResourceHelper.openBuildingIcon(rewardBuilding)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Both the reward image and imageView7 open the info window for the same reward building.
        rewardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BuildingInfoWindow.show(rewardBuilding, true, true, true, null, null);
            }
        });
        ((ImageView) dialog.findViewById(R.id.imageView7)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BuildingInfoWindow.show(rewardBuilding, true, true, true, null, null);
            }
        });

        timerText = (TextView) dialog.findViewById(R.id.timerValueText);
        // Remaining time is endTime minus the current second; for example an endTime 3725 seconds
        // ahead passes 3725 to formatDuration.
        timerText.setText(IslandUtils.formatDuration((int) (endTime - System.currentTimeMillis() / 1000)));
        ((TextView) dialog.findViewById(R.id.timerDescText)).setText(IslandGameController.getLocalizedStringById(R.string.time_left_text));

        final String fbUrl = String.valueOf(eventData.get("fb_url"));
        RelativeLayout fbLayout = (RelativeLayout) dialog.findViewById(R.id.fbLayout);
        fbLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens fb_url with a VIEW intent; if the option is missing the parsed string is
                // "null".
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(fbUrl));
                c.h().b().startActivity(intent);
            }
        });
        // A single thread ticks once a second after a one second delay, and each tick posts
        // updateTimer through c.h().f() instead of calling it on the executor thread.
        timerExecutor = new ScheduledThreadPoolExecutor(1);
        timerExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                c.h().f().post(new Runnable() {
                    @Override
                    public void run() {
                        updateTimer();
                    }
                });
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        final HorizontalScrollView scrollView = (HorizontalScrollView) dialog.findViewById(R.id.horizontalScrollView);
        stagesLayout = (LinearLayout) dialog.findViewById(R.id.stagesSet);
        leftArrow = (ImageView) dialog.findViewById(R.id.arrowLeft);
        rightArrow = (ImageView) dialog.findViewById(R.id.arrowRight);

        // Unchecked cast of the phases option; when it is absent the strip stays empty and the
        // scroll code skips its work because the child count is zero.
        ArrayList<HashMap<String, Object>> phases = (ArrayList<HashMap<String, Object>>) eventData.get("phases");
        if (phases != null) {
            for (HashMap<String, Object> item : phases) {
                stagesLayout.addView(createStageView(item));
            }
        }
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                scrollLeft(scrollView);
            }
        });
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                scrollRight(scrollView);
            }
        });
        // Saturation 0 gives a grayscale filter that marks an arrow as unusable; the left arrow
        // starts grey because the strip starts scrolled to 0.
        final ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
        leftArrow.setColorFilter(colorFilter);
        // Updates arrow tints on each touch from the scroll position at that moment, and returns
        // false so the scroll view still handles the gesture itself.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (stagesLayout.getChildCount()>0) {
                    if (scrollView.getScrollX() == 0) {
                        leftArrow.setColorFilter(colorFilter);
                        rightArrow.clearColorFilter();
                    } else if (scrollView.getScrollX() + scrollView.getWidth() >= stagesWidth) {
                        rightArrow.setColorFilter(colorFilter);
                        leftArrow.clearColorFilter();
                    } else {
                        leftArrow.clearColorFilter();
                        rightArrow.clearColorFilter();
                    }
                }
                return false;
            }
        });
        // refreshButton only posts its work, so the bottom button gets its final listener and text
        // after the constructor has returned.
        refreshButton();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Total width of all stage views, used to detect the right scroll edge
                for (int i = 0; i < stagesLayout.getChildCount(); i++) {
                    stagesWidth = stagesWidth + stagesLayout.getChildAt(i).getWidth();
                }
            }
        });
        dialog.show();
    }

    /**
     * The flag is set before the post, so a second call that arrives before the window is built is
     * already ignored; the event is looked up by id inside the posted Runnable.
     */
    public static void showEvent(final int eventId) {
        if (!isWindowOpen) {
            isWindowOpen = true;
            // Matching calls with true and s() are made in onDismissed.
            d.b().a(false);
            c.h().r();
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new CrossEventWindow(ServiceLocator.getItemRepository().getEvent(eventId));
                }
            });
        }
    }

    /**
     * Stopping the timer before dismissing keeps a pending tick from trying to dismiss again;
     * stopTimer also runs in onDismissed and tolerates the second call because it nulls the
     * executor.
     */
    private void closeWindow() {
        SoundManager.playEffect(R.raw.mouse_click);
        stopTimer();
        dialog.dismiss();
    }

    /**
     * Order matters: the timer is stopped first, then rewards collected during this window are
     * granted, and only then is the static flag cleared so another window can open.
     */
    private void onDismissed() {
        stopTimer();
        d.b().a(true);
        grantRewards();
        if (isWindowOpen) {
            isWindowOpen = false;
            c.h().s();
        }
    }

    /**
     * While time remains the label shows the seconds left; once the current second passes endTime,
     * for example endTime equal to now minus 1, the dialog is dismissed, which in turn stops the
     * timer through onDismissed.
     */
    private void updateTimer() {
        if (timerText != null) {
            if (endTime >= System.currentTimeMillis() / 1000) {
                timerText.setText(IslandUtils.formatDuration((int) (endTime - System.currentTimeMillis() / 1000)));
            } else {
                dialog.dismiss();
            }
        }
    }

    /**
     * shutdownNow cancels the fixed-rate task; setting the field to null makes repeated calls do
     * nothing.
     */
    private void stopTimer() {
        if (timerExecutor != null) {
            timerExecutor.shutdownNow();
            timerExecutor = null;
        }
    }

    /**
     * Snaps the strip back to the previous stage boundary, taking the first child's width as the
     * width of every stage. With width 200: scrollX 450 gives remain 50 and moves to 400; scrollX
     * 400 moves to 200; scrollX 0 stays put. Arrow tints are then recomputed from the new
     * position.
     */
    private void scrollLeft(HorizontalScrollView buttonsScrollView) {
        int scrollPos = buttonsScrollView.getScrollX();
        if (stagesLayout.getChildCount() > 0) {
            final ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            final ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
            // A first stage of zero width makes the modulo below throw ArithmeticException.
            int buttonWidth = stagesLayout.getChildAt(0).getWidth();
            int remain = scrollPos % buttonWidth;
            if (remain != 0) {
                buttonsScrollView.scrollTo(scrollPos - remain, buttonsScrollView.getScrollY());
            } else if (remain == 0) {
                if (scrollPos != 0)
                    buttonsScrollView.scrollTo(scrollPos - buttonWidth, buttonsScrollView.getScrollY());
            }
            if (buttonsScrollView.getScrollX() == 0) {
                leftArrow.setColorFilter(colorFilter);
                rightArrow.clearColorFilter();
            } else if (buttonsScrollView.getScrollX() + buttonsScrollView.getWidth() >= stagesWidth) {
                rightArrow.setColorFilter(colorFilter);
                leftArrow.clearColorFilter();
            } else {
                leftArrow.clearColorFilter();
                rightArrow.clearColorFilter();
            }
        }
    }

    /**
     * Snaps forward to the next stage boundary. remain is buttonWidth minus scrollX mod
     * buttonWidth, so it lies between 1 and buttonWidth and the first branch always runs: with
     * width 200, scrollX 450 moves to 600 and scrollX 400 also moves to 600. HorizontalScrollView
     * clamps scrollTo at its maximum, which the edge check then detects.
     */
    private void scrollRight(HorizontalScrollView buttonsScrollView) {
        int scrollPos = buttonsScrollView.getScrollX();
        if (stagesLayout.getChildCount() > 0) {
            final ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            final ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);

            int buttonWidth = stagesLayout.getChildAt(0).getWidth();
            int remain = buttonWidth - scrollPos % buttonWidth;
            if (remain != 0) {
                buttonsScrollView.scrollTo(scrollPos + remain, buttonsScrollView.getScrollY());
            } else if (remain == 0) {
                if (scrollPos != 0)
                    buttonsScrollView.scrollTo(scrollPos + buttonWidth, buttonsScrollView.getScrollY());
            }
            if (buttonsScrollView.getScrollX() == 0) {
                leftArrow.setColorFilter(colorFilter);
                rightArrow.clearColorFilter();
            } else if (buttonsScrollView.getScrollX() + buttonsScrollView.getWidth() >= stagesWidth) {
                rightArrow.setColorFilter(colorFilter);
                leftArrow.clearColorFilter();
            } else {
                leftArrow.clearColorFilter();
                rightArrow.clearColorFilter();
            }
        }
    }

    /**
     * Builds one stage view from a phases entry, of type phase or chest; any other type returns
     * null. The look is chosen from the handler's state at build time, while each click reads the
     * state again.
     */
    private View createStageView(final HashMap<String, Object> stage) {
        itemCounter++;
        LayoutInflater mInflater = (LayoutInflater) c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout item = null;
        final String id = String.valueOf(stage.get("id"));
        // States as handled below: 0 is greyed and inactive, 2 shows a check mark, 3 on a phase is
        // a reward to take, and 1 is open (for a chest, ready to take).
        int phaseState = ((CrossEvent) eventModel.getHandler()).getPhaseState(id);
        String phaseType = String.valueOf(stage.get("type"));
        if (phaseType.equals("phase")) {
            item = (RelativeLayout) mInflater.inflate(R.layout.cross_event_stage_item, null, false);
            final String title = String.valueOf(stage.get("title"));
            ((TextView) item.findViewById(R.id.titleTextView)).setText(title);
            phaseCounter++;

            ImageView stageImage = (ImageView) item.findViewById(R.id.stageImage);
            // Stage icons are read from download_content/events/<eventId>/ plus the handler's icon
            // name; a null bitmap leaves the layout image.
            String directory = "download_content/events/" + eventModel.getEventId() + "/";
            final Bitmap bm = CommonUtils.decodeBitmap(ResourceHelper.openInternalFile(directory + ((CrossEvent) eventModel.getHandler()).getPhaseIcon(id)));
            if (bm != null) {
                stageImage.setImageBitmap(bm);
            }

            final ImageView phaseArrow = (ImageView) item.findViewById(R.id.arrowImage);
            // The last stage hides its arrow; otherwise the arrow is greyed when the stage whose
            // id is this id plus one has state 0, for example stage "3" checks stage "4".
            if (itemCounter == ((ArrayList<HashMap<String, Object>>) eventData.get("phases")).size())
                phaseArrow.setVisibility(View.GONE);
            else if (((CrossEvent) eventModel.getHandler()).getPhaseState(String.valueOf(CommonUtils.toInt(id) + 1)) == 0) {
                final ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                final ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
                phaseArrow.setColorFilter(colorFilter);
            }
            final ImageView stageNumber = (ImageView) item.findViewById(R.id.stageNumber);
            ImageView check = (ImageView) item.findViewById(R.id.check);
            // A completed phase shows a check instead of its number.
            if (phaseState == 2) {
                stageNumber.setVisibility(View.INVISIBLE);
                check.setVisibility(View.VISIBLE);
            } else if (phaseState == 3) {
                stageNumber.setVisibility(View.VISIBLE);
                check.setVisibility(View.INVISIBLE);
                // Badge files are numbered by phaseCounter, so chests do not take a number; the
                // third phase in the list loads green_3.png here or gold_3.png in the branch
                // below.
                stageNumber.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("green_" + phaseCounter + ".png"));
                stageNumber.setAnimation(createPulseAnimation());
            } else {
                stageNumber.setVisibility(View.VISIBLE);
                check.setVisibility(View.INVISIBLE);
                stageNumber.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("gold_" + phaseCounter + ".png"));
            }
            // The pulse flag is captured when the view is built; clicking a pulsing stage that is
            // not completed clears it in the handler and rebuilds the strip.
            final Boolean pulsing=((CrossEvent) eventModel.getHandler()).isPhasePulsing(id);
            if (pulsing){
                stageNumber.setAnimation(createPulseAnimation());
            }
            if (phaseState == 0) {
                final ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                final ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
                stageNumber.setColorFilter(colorFilter);
            }
            final String storeUrl = String.valueOf(eventData.get("store_url"));
            final String scheme = String.valueOf(eventData.get("scheme"));

            // The state is read again on click because it may have changed since this view was
            // built.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int phaseState = ((CrossEvent) eventModel.getHandler()).getPhaseState(id);
                    if (pulsing&&phaseState!=2){
                        ((CrossEvent) eventModel.getHandler()).setPhasePulse(id,false);
                        refresh();
                    }
                    // Open and completed phases share one dialog; a completed phase switches to
                    // the close text, passes isComplete 1 and drops the go-to listener.
                    if (phaseState == 1 || phaseState == 2) {
                        String buttonText = IslandGameController.getLocalizedStringById(R.string.gotoFBEvent);
                        View.OnClickListener gotoEventListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Searches installed packages for the name held in scheme; if
                                // found that app is launched, otherwise store_url is opened, and
                                // either way this window is dismissed.
                                Boolean applist = false;
                                PackageManager packageManager = c.h().b().getPackageManager();
                                List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                                for (ApplicationInfo packageInfo : packages) {
                                    if (packageInfo.packageName.equals(scheme))
                                        applist = true;
                                }
                                if (applist) {
                                    Intent intents = packageManager.getLaunchIntentForPackage(scheme);
                                    c.h().b().startActivity(intents);
                                    dialog.dismiss();
                                } else {
                                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(storeUrl));
                                    c.h().b().startActivity(intent);
                                    dialog.dismiss();
                                }
                            }
                        };
                        String desc = title.replaceAll("\n", " ");
                        int isComplete = 0;
                        if (phaseState == 2) {
                            buttonText = IslandGameController.getLocalizedStringById(R.string.buttonCloseText);
                            isComplete = 1;
                            gotoEventListener = null;
                        }
                        CrossEventDialog.show(desc, String.valueOf(stage.get("desc")), buttonText,
                                gotoEventListener, bm, isComplete, (ArrayList<HashMap<String, Object>>) stage.get("reward"), false, false, false);
                    } else if (phaseState == 3) {
                        // Taking a phase reward advances the handler, rebuilds the view through
                        // refresh and merges the stage rewards into collectedRewards, which are
                        // granted only on dismiss.
                        final ArrayList<HashMap<String, Object>> rewardList = (ArrayList<HashMap<String, Object>>) stage.get("reward");
                        View.OnClickListener getRewardListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((CrossEvent) eventModel.getHandler()).advancePhase();
                                refresh();
                                // mergeRewards returns a new list, so the field must be reassigned
                                // for the merge to take effect.
                                collectedRewards = mergeRewards(rewardList, collectedRewards);
                            }
                        };
                        String desc = title.replaceAll("\n", " ");
                        String buttonText = IslandGameController.getLocalizedStringById(R.string.soc_action_take);
                        CrossEventDialog.show(desc, String.valueOf(stage.get("desc")), buttonText,
                                getRewardListener, bm, 0, rewardList, true, false, true);
                    } else {
                        // Any other state, such as 0, only shows the inactive alert.
                        String desc = title.replaceAll("\n", " ");
                        new MessageDialog(desc, IslandGameController.getLocalizedStringById(R.string.phase_inactive_alert),
                                null, null, IslandGameController.getLocalizedStringById(R.string.buttonOkText), null, null, false, null);
                    }
                }
            });
        } else if (phaseType.equals("chest")) {
            // Chest stages have no numbered badge and do not advance phaseCounter.
            item = (RelativeLayout) mInflater.inflate(R.layout.cross_event_chest_item, null, false);
            final String title = String.valueOf(stage.get("title"));
            ((TextView) item.findViewById(R.id.titleTextView)).setText(title);

            ImageView phaseChest = (ImageView) item.findViewById(R.id.chestImage);
            String directory = "download_content/events/" + eventModel.getEventId() + "/";
            final Bitmap bm = CommonUtils.decodeBitmap(ResourceHelper.openInternalFile(directory + ((CrossEvent) eventModel.getHandler()).getPhaseIcon(id)));
            if (bm != null) {
                phaseChest.setImageBitmap(bm);
            }
            // A chest in state 1 pulses to show its reward can be taken.
            if (phaseState == 1) {
                phaseChest.setAnimation(createPulseAnimation());
            }
            final ImageView phaseArrow = (ImageView) item.findViewById(R.id.arrowImage);
            if (itemCounter == ((ArrayList<HashMap<String, Object>>) eventData.get("phases")).size())
                phaseArrow.setVisibility(View.GONE);
            else if (((CrossEvent) eventModel.getHandler()).getPhaseState(String.valueOf(CommonUtils.toInt(id) + 1)) == 0) {
                final ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                final ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
                phaseArrow.setColorFilter(colorFilter);
            }
            // Click behaviour by state: 1 offers the take button, 0 shows the hint text, 2 shows
            // the description with no action; other states do nothing.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int phaseState = ((CrossEvent) eventModel.getHandler()).getPhaseState(id);
                    final ArrayList<HashMap<String,Object>> rewardlist=(ArrayList<HashMap<String,Object>>)stage.get("reward");
                     String desc=String.valueOf(stage.get("title")).replaceAll("\n"," ");
                    if (phaseState==1) {
                        String buttonText = IslandGameController.getLocalizedStringById(R.string.soc_action_take);
                        String message=String.valueOf(stage.get("desc"));
                        View.OnClickListener getRewardListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((CrossEvent) eventModel.getHandler()).advancePhase();
                                refresh();
                                collectedRewards = mergeRewards(rewardlist, collectedRewards);
                            }
                        };
                        // As for phases, chest rewards are merged only when the take button is
                        // pressed.
                        CrossEventDialog.show(desc,message,buttonText, getRewardListener,bm,0,rewardlist,true, true, true);
                    }
                    else if (phaseState==0){
                        String buttonText=IslandGameController.getLocalizedStringById(R.string.buttonCloseText);
                        String message=String.valueOf(stage.get("hint"));
                        CrossEventDialog.show(desc,message,buttonText,null,bm,0,rewardlist,false, false, false);
                    }
                    else if (phaseState==2){
                        String buttonText=IslandGameController.getLocalizedStringById(R.string.buttonCloseText);
                        String message=String.valueOf(stage.get("desc"));
                        CrossEventDialog.show(desc,message,buttonText,null,bm,0,rewardlist,false, true, false);
                    }
                }
            });
        }
        return item;
    }

    // Adds the event rewards to the collected list, summing counts of items with the same id
    private ArrayList<HashMap<String, Object>> mergeRewards(ArrayList<HashMap<String, Object>> eventRewardList, ArrayList<HashMap<String, Object>> collectedRewardList) {
        // Works on shallow clones, so neither input list is changed, though unmatched reward maps
        // are shared with the stage config. Example: collected [{id a, count 5}] and rewards [{id
        // a, count 3}, {id b, count 1}] give [{id a, count 8}, {id b, count 1}]. A duplicate id
        // inside the reward list merges into the entry added for the first one.
        ArrayList<HashMap<String, Object>> newCollectedRewardList = (ArrayList<HashMap<String, Object>>) collectedRewardList.clone();
        HashMap<String, Object> oldCollectedItem = new HashMap<String, Object>();
        ArrayList<HashMap<String, Object>> cloneReward = (ArrayList<HashMap<String, Object>>) eventRewardList.clone();
        for (HashMap<String, Object> eventRewardItem : cloneReward) {
            HashMap<String, Object> newCollectedItem = new HashMap<String, Object>();
            String eventRewardItemId = String.valueOf(eventRewardItem.get("id"));
            Boolean itemIsCollected = false;
            // index counts the entries skipped before the match, so it is the position that set
            // replaces.
            int index = 0;
            if (newCollectedRewardList != null) {
                for (HashMap<String, Object> collectedItem : newCollectedRewardList) {
                    String collectedItemId = String.valueOf(collectedItem.get("id"));
                    if (eventRewardItemId.equals(collectedItemId)) {
                        oldCollectedItem = collectedItem;
                        String type = String.valueOf(eventRewardItem.get("type"));
                        String id = String.valueOf(eventRewardItem.get("id"));
                        // Counts go through CommonUtils.toInt, and type and id are taken from the
                        // reward entry.
                        int count = CommonUtils.toInt(eventRewardItem.get("count")) + CommonUtils.toInt(oldCollectedItem.get("count"));
                        newCollectedItem.put("type", type);
                        newCollectedItem.put("id", id);
                        newCollectedItem.put("count", count);
                        itemIsCollected = true;
                        break;
                    } else
                        index++;
                }
                if (itemIsCollected == true)
                    newCollectedRewardList.set(index, newCollectedItem);
                else {
                    newCollectedRewardList.add(eventRewardItem);
                }
            }
        }
        return newCollectedRewardList;
    }


    /**
     * Posts a full rebuild of the strip; both counters are reset first, otherwise itemCounter
     * would run past the phases size and the last arrow would never hide and badge numbers would
     * keep rising.
     */
    public void refreshStages() {
        c.h().f().post(new Runnable() {
                                  @Override
                                  public void run() {
                                      ArrayList<HashMap<String, Object>> phases = (ArrayList<HashMap<String, Object>>) eventData.get("phases");
                                      stagesLayout.removeAllViews();
                                      phaseCounter = 0;
                                      itemCounter = 0;
                                      if (phases != null) {
                                          for (HashMap<String, Object> phase : phases) {
                                              View phaseView = createStageView(phase);
                                              stagesLayout.addView(phaseView);
                                          }
                                      }
                                  }
                              }
        );
    }

    /**
     * Rebinds close_but from the handler's isFinished value read when the post runs. When
     * finished, the press adds the reward building to the event log, shows the congratulations
     * dialog whose OK opens the warehouse, completes the event and then closes; otherwise the
     * press only closes. The button colour and text follow the same flag.
     */
    public void refreshButton() {
        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                closeButton = (Button) dialog.findViewById(R.id.close_but);
                final Boolean claimable=((CrossEvent) eventModel.getHandler()).isFinished();
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (claimable){
                            ServiceLocator.getEventLog().addObject(ServiceLocator.getMapController().createObject(String.valueOf(eventData.get("reward_building"))), false);
                            MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.gratsTitleText),
                                    IslandGameController.getLocalizedStringById(R.string.stages_completed_text),
                                    IslandGameController.getLocalizedStringById(R.string.buttonOkText), new MessageDialog.Callback() {
                                        @Override
                                        public void onConfirm() {
                                            WarehouseDialog.open();
                                        }
                                    });

                            ServiceLocator.getItemRepository().completeEvent(eventModel.getEventId());
                        }
                        closeWindow();
                    }
                });
                buttonText = (TextView) dialog.findViewById(R.id.buttonText);
                if (!claimable) {
                    closeButton.setBackgroundResource(R.drawable.button_red_new);
                    buttonText.setText(IslandGameController.getLocalizedStringById(R.string.buttonCloseText));
                }
                else{
                    closeButton.setBackgroundResource(R.drawable.trader_button_green_size);
                    buttonText.setText(IslandGameController.getLocalizedStringById(R.string.soc_action_take));
                }
            }
        });
    }

    /**
     * Called after a stage state changes; both parts post their work, so the strip is rebuilt
     * before the button.
     */
    public void refresh() {
        refreshStages();
        refreshButton();
    }

    /**
     * Loads a new Animation on each call so every view that pulses gets its own instance.
     */
    public Animation createPulseAnimation() {
        Animation animation = AnimationUtils.loadAnimation(c.h().b(), R.anim.pulse);
        return animation;
    }

    /**
     * Runs on dismiss with the rewards merged during this window. Rewards are dropped only when
     * getTick() is 0 or 1, at the position of the building named admin or admin2 respectively,
     * after focusing the map on the matching history object if it exists; other tick values drop
     * nothing.
     */
    public void grantRewards(){
        ArrayList<HashMap<String,Object>> rewardList=collectedRewards;
        if (rewardList!=null) {
            if (rewardList.size()!=0) {
                IslandObject elder = null;
                if (ServiceLocator.getGameController().getTick() == 0) {
                    elder = ServiceLocator.getGameController().getPlayerStats().getHistory().findObject("admin");
                    if (elder!=null) {
                        IslandScene.getInstance().getMapLayer().focusOn(elder);
                    }
                    for (HashMap<String, Object> item : rewardList) {
                        String type = String.valueOf(item.get("type"));
                        String id = String.valueOf(item.get("id"));
                        int count = CommonUtils.toInt(item.get("count"));
                        if (type.equals("stat"))
                            type = id;
                        ServiceLocator.getMapController().dropReward(count, type, id, ((Building) ServiceLocator.getMapController().getBuildings().findByName("admin")).getPosition());
                    }
                } else if (ServiceLocator.getGameController().getTick() == 1) {
                    elder = ServiceLocator.getGameController().getPlayerStats().getHistory().findObject("admin2");
                    if (elder!=null) {
                        IslandScene.getInstance().getMapLayer().focusOn(elder);
                    }
                    for (HashMap<String, Object> item : rewardList) {
                        String type = String.valueOf(item.get("type"));
                        String id = String.valueOf(item.get("id"));
                        int count = CommonUtils.toInt(item.get("count"));
                        if (type.equals("stat"))
                            type = id;
                        ServiceLocator.getMapController().dropReward(count, type, id, ((Building) ServiceLocator.getMapController().getBuildings().findByName("admin2")).getPosition());
                    }
                }
            }
        }
    }
}
