/*
 * Shows a window for a seasonal sledge event: a progress bar with three present tiers, filled from
 * the player's count of one resource, and a countdown to the event's end. A static flag allows one
 * window at a time, and show() posts construction to the OpenGL view. The building path registers
 * an observer that re-runs update on "NotifyUpdateWindows" messages. It also starts a one-thread
 * executor that calls updateTimer every second, and that call dismisses the window at zero.
 * Dismissal stops the executor, clears the flag and removes the observer.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.BonusItem;
import com.garsanex.android.island.network.SledgeEventHandler;
import com.garsanex.android.island.services.MapObjectInfoService;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

public class SledgeWindow extends WindowDialog {
    private String _buildingName;

    /**
     * Callback type accepted by the second show overload.
     */
    public interface ResourcesInfoPanelDelegate {
        void onAction();
    }



    /**
     * Holds the building name used to look up static info and the event end time, in seconds since
     * the epoch, as compared against System.currentTimeMillis() / 1000.
     */
    private class Params {
        public String name;
        public long timeEnd;

        public Params(String name, long timeEnd) {
            this.name = name;
            this.timeEnd = timeEnd;

        }
    }

    private Params mParams;

    /**
     * Static, so it spans instances. It is set before construction is posted, so a second show
     * call made before the first window exists is already refused. It is cleared on dismiss, on
     * initDialogFail and when the building has no static info.
     */
    private static boolean showed = false;
    /**
     * The resource id and the three tier thresholds are copied from SledgeEventHandler's static
     * fields at construction, so later reassignments there don't reach an open window.
     */
    private String mResource = SledgeEventHandler.mResourceName;

    private final int mFirstCount = SledgeEventHandler.mFirstCount;
    private final int mSecondCount = SledgeEventHandler.mSecondCount;
    private final int mThirdCount = SledgeEventHandler.mThirdCount;

    /**
     * Bar scale: tiers one to three sit at 150, 500 and 850 of 1000, and the last 150 units fill
     * only when the third threshold is reached.
     */
    private final static int sMaxProgress = 1000;
    private final static int sFirstProgress = 150;
    private final static int sSecondProgress = 500;
    private final static int sThirdProgress = 850;

    private ProgressBar mProgressBar;
    private RelativeLayout mSliderLayout;
    private TextView mSliderTextView;
    private ImageView mPresent1;
    private ImageView mPresent2;
    private ImageView mPresent3;
    private NotificationObserver mNotifyUpdateWindowObserver;


    /**
     * mParams is set first because createLandScapeDialog reads its name and end time.
     */
    private SledgeWindow(String buildingName, long upgradingEndTime) {
        mParams = new Params(buildingName, upgradingEndTime);
        createDialog();
    }

    /**
     * Builds and shows the window directly, with bar and presents but without the countdown, the
     * update observer or the executor.
     */
    private SledgeWindow(String text, String info_id, String icon, HashMap<String, Object> resources, ResourcesInfoPanelDelegate delegate) {
        createMainDialog();
        setupButtons();
        setupWindow();
        update();
        dialog().show();
    }

    /**
     * Returns silently if a window is already open or pending; otherwise construction is posted
     * through the OpenGL view's post, so it runs on the UI thread.
     */
    public static void show(final String buildingName, final long upgradingEndTime) {
        if (showed)
            return;

        showed = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new SledgeWindow(buildingName, upgradingEndTime);
            }
        });
    }

    /**
     * Same single-window guard as the other overload, for the window without a countdown.
     */
    public static void show(final String text, final String info_id, final String icon, final HashMap<String, Object> resources, final ResourcesInfoPanelDelegate delegate) {
        if (showed)
            return;

        showed = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new SledgeWindow(text, info_id, icon, resources, delegate);
            }
        });
    }

    @Override
    public void initDialogFail() {
        // Clears the flag so a later show call is not blocked after dialog creation failed.
        super.initDialogFail();
        showed = false;
    }

    boolean isActive = false;
    /**
     * Seconds left until mTimeEnd; a boxed Long that each updateTimer call decrements and holds at
     * zero.
     */
    private Long mTimer;
    private long mTimeEnd;
    /**
     * Start of the current reset period, mTimeEnd minus resetPeriod; used only as the base of the
     * percentage in updateTimer.
     */
    private long mTimeStart;
    private TextView mTimerView;

    /**
     * Single-threaded timer created only on the building path; it stays null for the second
     * constructor, which is why the dismiss handler checks for null.
     */
    private ScheduledThreadPoolExecutor mExecutor;

    @Override
    public void createLandScapeDialog() {
        // Lets other code refresh the bar by posting "NotifyUpdateWindows"; the observer is
        // removed again both in the early return below and in the dismiss listener.
        mNotifyUpdateWindowObserver = new NotificationObserver("NotifyUpdateWindows") {
            @Override
            public void onMessage(Object sender, Object data) {
                update();
            }
        };
        NotificationCenter.defaultCenter().addObserver(mNotifyUpdateWindowObserver);

        _buildingName = mParams.name;
        createMainDialog();
        MapObjectInfoService mStaticInfo = ServiceLocator.getMapObjectInfo();

        // If the building has no static info, the method returns before setupButtons and before
        // the executor is created. It also skips dialog().show(), so the dialog is never shown;
        // the flag and the observer are released here instead.
        if (mStaticInfo.info(_buildingName) == null) {
            showed = false;
            NotificationCenter.defaultCenter().removeObserver(mNotifyUpdateWindowObserver);
            return;
        }
        setupButtons();
        setupWindow();
        update();

        mTimeEnd = mParams.timeEnd;
        // Example: with the end 3600 seconds ahead, mTimer is 3600, and the immediate updateTimer
        // call below shows 3599.
        mTimer = mTimeEnd - (System.currentTimeMillis() / 1000);
        mTimeStart = mTimeEnd - resetPeriod;


        // Runs once right away so the label has text before the first scheduled tick a second
        // later; this call also counts down one second.
        updateTimer();

        mExecutor = new ScheduledThreadPoolExecutor(1);
        // Ticks fire every second on the executor's own thread, so updateTimer hands its view
        // changes to the UI thread.
        mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                updateTimer();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
        dialog().show();
    }

    private void hideTimer() {
        dialog().findViewById(R.id.timerTextView).setVisibility(View.GONE);
        dialog().findViewById(R.id.clock).setVisibility(View.GONE);
    }

    private ImageView mImage;

    /**
     * Used by both constructors; it sets the layout that every later findViewById call relies on,
     * so it must run before setupButtons and setupWindow.
     */
    private void createMainDialog() {
        dialog().setContentView(R.layout.sledge_view);

        SoundSystem.playSound(R.raw.snowman);

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(final DialogInterface dialog) {
                // Cleanup is queued on the GL thread: it stops the timer, reopens show, drops the
                // observer and discards the window.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // The executor is stopped first so no further ticks are scheduled for a
                        // dismissed dialog.
                        try {
                            if (mExecutor != null)
                                mExecutor.shutdownNow();
                        } catch (Exception e) {
                        }

                        showed = false;
                        NotificationCenter.defaultCenter().removeObserver(mNotifyUpdateWindowObserver);
                        SledgeWindow.this.discard();
                    }
                });

            }
        });
        // appear() runs once the dialog is actually on screen.
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });
    }

    private void setupButtons() {
        Button okButton = (Button) dialog().findViewById(R.id.but_close);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCancel();
            }
        });

        // Indexes 0, 1 and 2 select the first, second and third present; each present's info
        // button and image share one listener.
        View.OnClickListener onClickListener1 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPresentInfo(0);
            }
        };
        View.OnClickListener onClickListener2 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPresentInfo(1);
            }
        };
        View.OnClickListener onClickListener3 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPresentInfo(2);
            }
        };

        ((Button) dialog().findViewById(R.id.present1_info)).setOnClickListener(onClickListener1);
        ((Button) dialog().findViewById(R.id.present2_info)).setOnClickListener(onClickListener2);
        ((Button) dialog().findViewById(R.id.present3_info)).setOnClickListener(onClickListener3);

        mPresent1 = (ImageView) dialog().findViewById(R.id.present1_image);
        mPresent2 = (ImageView) dialog().findViewById(R.id.present2_image);
        mPresent3 = (ImageView) dialog().findViewById(R.id.present3_image);

        mPresent1.setOnClickListener(onClickListener1);
        mPresent2.setOnClickListener(onClickListener2);
        mPresent3.setOnClickListener(onClickListener3);
    }

    /**
     * Looks up the bonus whose id sits at bonuses[index] and shows its items in a
     * ResorcesDiscountPackInfo window; index is 0 to 2, so bonuses needs that many entries.
     */
    private void showPresentInfo(final int index) {
        ArrayList<BonusItem> items = StaticInfo.getBonus(bonuses.get(index)).getItems();

        ArrayList<HashMap<String, Object>> newItems = new ArrayList<HashMap<String, Object>>();
        // Each item becomes a map of "count" as a string and "id"; items with the id
        // "xmas_paper_angel" are left out.
        for (BonusItem item : items) {
            String value = item.getValue();
            if (!value.equals("xmas_paper_angel")) {
                HashMap<String, Object> h = new HashMap<String, Object>();
                h.put("count", String.valueOf(item.getCount()));
                h.put("id", value);

                newItems.add(h);
            }
        }

        Resources resources = CCDirector.sharedDirector().getActivity().getResources();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("resources", newItems);
        // Keys are built from index + 1: for index 2 the icon is "gift3.png" and the strings are
        // "sledge_present3_title" and "sledge_present3_desc".
        params.put("icon", new StringBuilder(20).append("gift").append(String.valueOf(index + 1)).append(".png").toString());
        params.put("title", Game.getStringById(new StringBuilder(100).append("sledge_present").append(String.valueOf(index + 1)).append("_title").toString()));
        params.put("text", Game.getStringById(new StringBuilder(100).append("sledge_present").append(String.valueOf(index + 1)).append("_desc").toString()));
        params.put("button", resources.getString(R.string.buttonOkText));
        SoundSystem.playSound(R.raw.gift_open);
        ResorcesDiscountPackInfo.show(params, true, null);

    }

    /**
     * Declared below the constructors but, like every field initializer, set before any
     * constructor body runs, so it is ready when createLandScapeDialog uses it; in seconds, as it
     * is subtracted from mTimeEnd.
     */
    private final int resetPeriod = SledgeEventHandler.mResetPeriod;

    private void setupWindow() {
        TextView title = (TextView) dialog().findViewById(R.id.title);
        TextView info_text = (TextView) dialog().findViewById(R.id.info_text);
        mTimerView = (TextView) dialog().findViewById(R.id.timerTextView);
        mProgressBar = (ProgressBar) dialog().findViewById(R.id.progressbar);
        mImage = (ImageView) dialog().findViewById(R.id.mainImage);
        mSliderLayout = (RelativeLayout) dialog().findViewById(R.id.slider_layout);
        mSliderTextView = (TextView)dialog().findViewById(R.id.count_letters);

        TextView value_1 = (TextView) dialog().findViewById(R.id.value_1);
        TextView value_2 = (TextView) dialog().findViewById(R.id.value_2);
        TextView value_3 = (TextView) dialog().findViewById(R.id.value_3);
        TextView count_1 = (TextView) dialog().findViewById(R.id.count_1);
        TextView count_2 = (TextView) dialog().findViewById(R.id.count_2);
        TextView count_3 = (TextView) dialog().findViewById(R.id.count_3);
        // Each threshold is written into two labels, value_n and count_n.
        value_1.setText(String.valueOf(mFirstCount));
        value_2.setText(String.valueOf(mSecondCount));
        value_3.setText(String.valueOf(mThirdCount));
        count_1.setText(String.valueOf(mFirstCount));
        count_2.setText(String.valueOf(mSecondCount));
        count_3.setText(String.valueOf(mThirdCount));


        mProgressBar.setMax(sMaxProgress);

        title.setText(R.string.sledge_window_title);
        info_text.setText(R.string.sledge_window_main_text);

    }
    /**
     * Index of the highest present reached, or -1. The branches of update for counts below the
     * first threshold don't assign it, so it then keeps the value from an earlier call.
     */
    private int mPresentAviable=-1;

    /**
     * Same list object as SledgeEventHandler's; index 0 to 2 maps to presents one to three.
     */
    private final ArrayList<String> bonuses = SledgeEventHandler.mBonuses;

    private void update() {
        int count = (int) ServiceLocator.getProfileState().getResourceManager().resourceCount(mResource);

        // Clamped to the third threshold so the label and the bar never go past the last tier.
        count = count > mThirdCount ? mThirdCount : count;
        int progress = 0;
        int diff = 0;

        if (count == 0) {
            progress = 0;
            diff = 0;
        } else if (count < mFirstCount) {
            progress = (int) ((float) count / mFirstCount * sFirstProgress);
            diff = 2;
        } else if (count == mFirstCount) {
            progress = sFirstProgress;
            diff = 2;
            mPresentAviable = 0;
        } else if (count <= mSecondCount) {
            progress = (int) (sFirstProgress + (float) (count - mFirstCount) / (mSecondCount - mFirstCount) * (sSecondProgress - sFirstProgress));
            if (count == mSecondCount)
                mPresentAviable = 1;
            else
                mPresentAviable = 0;
            diff = 2;
        } else if (count >= mThirdCount) {
            progress = sThirdProgress + (sMaxProgress - sThirdProgress);
            mPresentAviable = 2;
        } else {
            progress = (int) (sSecondProgress + (float) (count - mSecondCount) / (mThirdCount - mSecondCount) * (sThirdProgress - sSecondProgress));
            if (count == mThirdCount)
                mPresentAviable = 2;
            else
                mPresentAviable = 1;
            diff = 2;
        }

        mProgressBar.setProgress(progress);

        // Only the present at that index switches to its lit image and sets the matching bag; -1
        // leaves every image as it was.
        switch (mPresentAviable) {
            case 0:
                mPresent1.setImageResource(R.drawable.sledge_gift1_on);
                mImage.setImageResource(R.drawable.sledge_bag1);
                break;
            case 1:
                mPresent2.setImageResource(R.drawable.sledge_gift2_on);
                mImage.setImageResource(R.drawable.sledge_bag2);
                break;
            case 2:
                mPresent3.setImageResource(R.drawable.sledge_gift3_on);
                mImage.setImageResource(R.drawable.sledge_bag3);
                break;
        }

        mSliderTextView.setText(String.valueOf(count));

        // slider follows the progress, capped before the end of the bar
        int sliderOffset = progress != 0 ? diff + ((int) (Math.min(progress, 856.0F) * 434.0F / 1000.0F) - 22) : diff;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSliderLayout.getLayoutParams();
        float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
        // Offsets are scaled by screen density into pixels; the top margin is fixed at 130 units.
        params.setMargins((int) (sliderOffset * density),(int)(130*density), 0, 0);
    }

    /**
     * Dismissing fires the dismiss listener, which does the cleanup.
     */
    private void actionCancel() {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    /**
     * Called once directly from createLandScapeDialog and then every second from the executor
     * thread; view changes go through runOnUiThread.
     */
    private void updateTimer() {

        mTimer--;
        mTimer = Math.max(mTimer, 0l);
        // At zero the timer views are hidden, the executor is stopped and the window is dismissed
        // on the UI thread; no text update happens on this tick.
        if (mTimer == 0) {
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideTimer();
                    try {
                        mExecutor.shutdownNow();
                        mExecutor = null;
                        actionCancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            return;
        }

        // p is the percentage of the reset period still left, taken from the clock rather than
        // from mTimer; with a period of 86400 and 30000 seconds left, p is about 34.7.
        long start = mTimeEnd - mTimeStart;

        // calculate the progress

        double p = 100.0 * (double) (mTimeEnd - System.currentTimeMillis() / 1000) / (double) start;
        ColorStateList color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
        // Above 40 percent the text is green, above 10 yellow, otherwise red; an end time of 0
        // forces yellow.
        if (p > 40.0)
            color = ColorStateList.valueOf(Color.parseColor("#30D451"));
        else if (p <= 40.0 && p > 10.0)
            color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
        else if (p <= 10.0)
            color = ColorStateList.valueOf(Color.parseColor("#ec3a36"));
        if (this.mTimeEnd == 0)
            color = ColorStateList.valueOf(Color.parseColor("#FFFF00"));


        // Remaining times over one day (86400 seconds) use Helpers.timeStr with its extra flag;
        // shorter ones use AndroidHelpers.timeStr.
        final String text = (mTimer > 60 * 60 * 24) ? Helpers.timeStr(mTimer.intValue(), true) : AndroidHelpers.timeStr(mTimer.intValue());
        // Copied into final locals because the anonymous Runnable can only capture final values.
        final ColorStateList finalColor = color;
        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTimerView.setText(text);
                mTimerView.setTextColor(finalColor);
            }
        });
    }
}
