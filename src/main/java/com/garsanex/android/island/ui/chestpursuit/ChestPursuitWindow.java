/*
 * Shows a chest pursuit event as a dialog with four chests, each with a point cost, along with the
 * player's points, a progress bar with a sliding score marker and a countdown timer. The static
 * show method uses the showed flag so that only one window exists at a time, and it builds the
 * window on the view thread. The constructor passes its arguments on through mParams, and
 * createLandScapeDialog reads them. That method finds the matching active event, reads the options
 * map, fills the views and registers two notification observers. The chest prices parsed there are
 * shared state: changeColors and updateProgressBar read them on every refresh. Closing the window
 * goes through onClose, which clears the flag and unregisters the observers.
 */
package com.garsanex.android.island.ui.chestpursuit;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.Timer;
import com.garsanex.android.island.ui.WindowDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class ChestPursuitWindow extends WindowDialog {
    public static final int MAX = 100;

    public static final int CH1_START = 6;
    public static final int CH1_END = 21;

    public static final int CH2_START = 30;
    public static final int CH2_END = 46;

    public static final int CH3_START = 54;
    public static final int CH3_END = 70;

    public static final int CH4_START = 79;
    public static final int CH4_END = 94;

    private static final int CHEST_AMOUNT = 4;
      /**
       * Both widths are in dp, because updateProgressSlider multiplies the result by the display
       * density. The value 38 subtracted there is half of SLIDER_WIDTH, which centres the slider
       * on the progress point.
       */
      private static final int SLIDER_WIDTH = 76;
    private static final int PROGRESS_BAR_WIDTH = 482;

    private static final String ICONS_URL = "icons/chests/";

    private static final String DEFAULT_CHEST_1_CLOSED = "event_leatherchest_02.png";
    private static final String DEFAULT_CHEST_1_OPENED = "event_leatherchest_01.png";
    private static final String DEFAULT_CHEST_2_CLOSED = "event_woodenchest_02.png";
    private static final String DEFAULT_CHEST_2_OPENED = "event_woodenchest_01.png";
    private static final String DEFAULT_CHEST_3_CLOSED = "event_metalchest_02.png";
    private static final String DEFAULT_CHEST_3_OPENED = "event_metalchest_01.png";
    private static final String DEFAULT_CHEST_4_CLOSED = "event_goldenchest_02.png";
    private static final String DEFAULT_CHEST_4_OPENED = "event_goldenchest_01.png";

    /**
     * Shared by every instance. It is set by show and cleared by initDialogFail, by onClose, and
     * in createLandScapeDialog when no matching event is found. While it is true, further show
     * calls do nothing.
     */
    private static boolean showed = false;

    /**
     * Holds the constructor arguments so that createLandScapeDialog can read the timer time, the
     * options map and the event id after construction.
     */
    private class Params {
        public long time;
        public HashMap<String, Object> options;
        public int eventId;

        public Params(long th, HashMap<String, Object> opt, int eventId) {
            time = th;
            options = opt;
            this.eventId = eventId;
        }
    }

    private ImageView chest1;
    private ImageView chest2;
    private ImageView chest3;
    private ImageView chest4;
    private TextView price1;
    private TextView price2;
    private TextView price3;
    private TextView price4;
    private TextView points;

    private TextView mProgressScore;

    private Button close;
    private NotificationObserver hideWindow;
    private NotificationObserver updateWindow;
    private Timer mTimer;

    /**
     * Each path is ICONS_URL plus a file name. The closed icons are shown at build time. The
     * opened icons replace them once a chest is reported as bought, and they are passed to
     * ChestPursuitPackWindow on click.
     */
    private String mChest1Icon_closed,mChest2Icon_closed,mChest3Icon_closed,mChest4Icon_closed,mChest1Icon_opened,
                   mChest2Icon_opened,mChest3Icon_opened,mChest4Icon_opened;
    /**
     * Recounted from zero on every bought update. Reaching CHEST_AMOUNT switches the window to its
     * finished state.
     */
    private int bought_count = 0;
    private HashMap<String, Object> mOptions;
    private Event mEvent;
    private ProgressBar mProgressBar;
    private String mPointsId;
    private String mPersuitPointsName2;
    private RelativeLayout mProgressSlider;
    private ImageView mProgressSliderImage;
    /**
     * When true, updateProgressBar returns at once, so neither the bar nor the slider is ever
     * updated.
     */
    private boolean mHideProgressBar = false;

    /**
     * The prices stay 0 if the chests list has no entry with that id. A price of 0 colours that
     * label as affordable, since any point total is at least 0.
     */
    private int chest_price1 = 0;
    private int chest_price2 = 0;
    private int chest_price3 = 0;
    private int chest_price4 = 0;
    private StrokedTextView mFinishedText;

    private Params mParams;

    /**
     * The flag is set before posting. A second call made before the posted runnable runs is
     * therefore also ignored.
     */
    public static void show(final long time, final HashMap<String, Object> opt, final int eventId) {
        if (showed) return;

        showed = true;

       // View.post queues the runnable on the view's UI thread, so the dialog is created there
       // whatever thread calls show.
       CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                new ChestPursuitWindow(time, opt, eventId);
            }
        });
    }

    /**
     * Stores the arguments first, because the dialog build reads them through mParams.
     */
    public ChestPursuitWindow(long time, HashMap<String, Object> opt, int evtId) {
        mParams = new Params(time, opt, evtId);
        createDialog();
    }

    /**
     * Resets the flag so that a failed build does not block every later show call.
     */
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    /**
     * Builds the whole window. Views are looked up before any listener or observer can use them,
     * and dialog().show() comes last, so every field is set before any callback runs.
     */
    public void createLandScapeDialog() {

        dialog().setContentView(R.layout.chestpursuit_view);

        mOptions = mParams.options;

        // The value must be a Boolean, because it is cast directly.
        if (mOptions.containsKey("hide_progress_bar"))
            mHideProgressBar = (Boolean) mOptions.get("hide_progress_bar");

        // If more than one active event has this id, the last one in the array wins.
        for (Event event : ServiceLocator.getEvents().getActiveEventArrayByType("chestPursuit", true)) {
            if(event.eventId() == mParams.eventId) {
                mEvent = event;
            }
        }

        // Without a matching event, the dialog is never shown and none of the listeners are
        // installed, so the flag is cleared here to let a later show open the window.
        if(mEvent == null) {
            showed = false;
            return;
        }

        // Stops the timer before cleanup. A notification-driven dismiss and the two close buttons
        // all end up here.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface paramDialogInterface) {
                if (mTimer != null)
                  mTimer.timerCancel();
                onClose();
            }
          });
          dialog().setOnShowListener(new DialogInterface.OnShowListener() {
              public void onShow(DialogInterface paramDialogInterface) {
                  appear();
              }
        });

        // With the standard Dialog, a cancel is followed by a dismiss, so one close can enter
        // onClose from both listeners.
        dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface paramDialogInterface) {
                onClose();
            }
        });

        close = (Button) dialog().findViewById(R.id.close_window);

        // Once the event is in the delayed-finish state, for example after all four chests are
        // bought, this button asks to shut the event down instead of just closing.
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                if(mEvent != null)
                {
                    if(mEvent.status() == Event.EVENT_STATUS_DELAYED_FINISH)
                        actionShutDownEvent();
                    else
                        actionCancel();
                }
                else
                    actionCancel();
            }
        });
        Button localButton = (Button)dialog().findViewById(R.id.button_close);

        // Unlike the close_window button, this one always just closes, whatever the event status.
        localButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                actionCancel();
            }
        });

        mFinishedText = (StrokedTextView)dialog().findViewById(R.id.finished_text);
        mFinishedText.setVisibility(View.INVISIBLE);

        mProgressSlider = (RelativeLayout)dialog().findViewById(R.id.current_progress);
        // Starts the slider at the left edge. updateProgressSlider later sets the left padding.
        mProgressSlider.setPadding(0,0,0,0);

        mProgressSliderImage = (ImageView)dialog().findViewById(R.id.progress_slider);
        mProgressScore = (TextView)dialog().findViewById(R.id.progress_score);

        TextView title = (StrokedTextView)dialog().findViewById(R.id.title);
        title.setText((String)mOptions.get("title"));

        TextView description = (TextView)dialog().findViewById(R.id.event_description);
        description.setText((String)mOptions.get("text"));

        mPointsId = (String)mOptions.get("points_id");
        mPersuitPointsName2 = (String)mOptions.get("points_name_2");

        points = (TextView)dialog().findViewById(R.id.points_text);
        // The format gets the current point total for mPointsId first and the second points name
        // second. updateWithInfo rebuilds the same text on refresh.
        String pointsStr = String.format(Game.getStringById("pursuitpoint_got2"),ServiceLocator.getProfileState().getChestPursuitPoints(mPointsId),mPersuitPointsName2);
        points.setText(pointsStr);

        ImageView pointsImage = (ImageView)dialog().findViewById(R.id.points_image);
        Bitmap pointsImg = null;

        // A non-empty style picks pursuit_<style>.png. A missing or empty style falls back to the
        // diamond image. If the image is null, the layout's default stays.
        if(mOptions.containsKey("style") && !mOptions.get("style").equals(""))
        {
            String style = (String)mOptions.get("style");
            pointsImg = ServiceLocator.getContentService().getImage(String.format("pursuit_%s.png", style));
        }
        else
            pointsImg = ServiceLocator.getContentService().getImage("pursuit_diamond.png");

        if(pointsImg != null)
            pointsImage.setImageBitmap(pointsImg);

        // Chests are matched by their id field, not their position. Ids other than 1 to 4 are
        // skipped.
        ArrayList<HashMap> chest = (ArrayList<HashMap>) mOptions.get("chests");

        for (HashMap pack : chest) {

            // Going through String.valueOf accepts the id whether it is stored as a number or as a
            // String. The same applies to cost.
            int id = Integer.parseInt(String.valueOf(pack.get("id")));
            String iconClosed = (String)pack.get("icon_closed");
            String iconOpened = (String)pack.get("icon_opened");

            switch (id) {
                case 1: {
                    chest_price1 = Integer.parseInt(String.valueOf(pack.get("cost")));
                    // Custom icons are used only when both the closed and the opened name are
                    // given. If either is missing, the default pair for that chest is used.
                    if(iconClosed != null && iconOpened != null)
                    {
                        mChest1Icon_closed = ICONS_URL + iconClosed;
                        mChest1Icon_opened = ICONS_URL + iconOpened;
                    }
                    else
                    {
                        mChest1Icon_closed = ICONS_URL + DEFAULT_CHEST_1_CLOSED;
                        mChest1Icon_opened = ICONS_URL + DEFAULT_CHEST_1_OPENED;
                    }
                    break;
                }
                case 2: {
                    chest_price2 = Integer.parseInt(String.valueOf(pack.get("cost")));
                    if(iconClosed != null && iconOpened != null)
                    {
                        mChest2Icon_closed = ICONS_URL + iconClosed;
                        mChest2Icon_opened = ICONS_URL + iconOpened;
                    }
                    else
                    {
                        mChest2Icon_closed = ICONS_URL + DEFAULT_CHEST_2_CLOSED;
                        mChest2Icon_opened = ICONS_URL + DEFAULT_CHEST_2_OPENED;
                    }
                    break;
                }
                case 3: {
                    chest_price3 = Integer.parseInt(String.valueOf(pack.get("cost")));

                    if(iconClosed != null && iconOpened != null)
                    {
                        mChest3Icon_closed = ICONS_URL + iconClosed;
                        mChest3Icon_opened = ICONS_URL + iconOpened;
                    }
                    else
                    {
                        mChest3Icon_closed = ICONS_URL + DEFAULT_CHEST_3_CLOSED;
                        mChest3Icon_opened = ICONS_URL + DEFAULT_CHEST_3_OPENED;
                    }
                    break;
                }
                case 4: {
                    chest_price4 = Integer.parseInt(String.valueOf(pack.get("cost")));

                    if(iconClosed != null && iconOpened != null)
                    {
                        mChest4Icon_closed = ICONS_URL + iconClosed;
                        mChest4Icon_opened = ICONS_URL + iconOpened;
                    }
                    else
                    {
                        mChest4Icon_closed = ICONS_URL + DEFAULT_CHEST_4_CLOSED;
                        mChest4Icon_opened = ICONS_URL + DEFAULT_CHEST_4_OPENED;
                    }

                    break;
                }
            }
        }

        price1 = (TextView)dialog().findViewById(R.id.chest1_price);
        price2 = (TextView)dialog().findViewById(R.id.chest2_price);
        price3 = (TextView)dialog().findViewById(R.id.chest3_price);
        price4 = (TextView)dialog().findViewById(R.id.chest4_price);


        // The plain score background set here is overwritten right after by changeColors for any
        // chest the player can already afford.
        price1.setText(String.valueOf(chest_price1));
        price2.setText(String.valueOf(chest_price2));
        price3.setText(String.valueOf(chest_price3));
        price4.setText(String.valueOf(chest_price4));

        price1.setBackgroundResource(R.drawable.score);
        price2.setBackgroundResource(R.drawable.score);
        price3.setBackgroundResource(R.drawable.score);
        price4.setBackgroundResource(R.drawable.score);

        chest1 = (ImageView)dialog().findViewById(R.id.chest1_image);
        chest2 = (ImageView)dialog().findViewById(R.id.chest2_image);
        chest3 = (ImageView)dialog().findViewById(R.id.chest3_image);
        chest4 = (ImageView)dialog().findViewById(R.id.chest4_image);

        mProgressBar = (ProgressBar)dialog().findViewById(R.id.progressbar);

        // The bar is split into four equal segments, one per chest, each chest_price4 units long.
        // For example, a top cost of 1000 gives a max of 4000.
        mProgressBar.setMax(chest_price4*4);

        // Hides the whole bar layer, slider included.
        if(mHideProgressBar) {
            RelativeLayout progressBarLayer = (RelativeLayout)dialog().findViewById(R.id.progressBarLayer);
            progressBarLayer.setVisibility(View.GONE);
        }

        // A null bitmap leaves the layout's own image in place.
        Bitmap img1 = ServiceLocator.getContentService().getImage(mChest1Icon_closed);
        Bitmap img2 = ServiceLocator.getContentService().getImage(mChest2Icon_closed);
        Bitmap img3 = ServiceLocator.getContentService().getImage(mChest3Icon_closed);
        Bitmap img4 = ServiceLocator.getContentService().getImage(mChest4Icon_closed);

        if(img1 != null) chest1.setImageBitmap(img1);
        if(img2 != null) chest2.setImageBitmap(img2);
        if(img3 != null) chest3.setImageBitmap(img3);
        if(img4 != null) chest4.setImageBitmap(img4);

        // mOptions always passes the points_id check in updateWithInfo, because mPointsId was read
        // from it. Any bought chests are therefore marked once the posted update runs.
        if(mOptions.containsKey("bought")) updateWithInfo(mOptions);
        else updateWithInfo(null);

        // These run now, synchronously. The posted update runs them again after the dialog is
        // shown.
        changeColors();
        updateProgressBar();

        Button info = (Button)dialog().findViewById(R.id.info);
        info.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                // The buildings window opens only while the event is active, not once it is in the
                // delayed-finish state.
                if(mEvent != null && mEvent.status() == Event.EVENT_STATUS_ACTIVE)
                    ChestPursuitBuildingsWindow.show(mOptions, mParams.eventId);
            }
          });

        ImageView eventIcon = (ImageView)dialog().findViewById(R.id.event_icon);

        // Without a style, the layout's own icon stays.
        if(mOptions.containsKey("style") && !mOptions.get("style").equals(""))
        {
            String style = (String)mOptions.get("style");
            eventIcon.setImageBitmap(ServiceLocator.getContentService().getImage(String.format("event_icon_%s.png", style)));
        }

        eventIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                if(mEvent != null && mEvent.status() == Event.EVENT_STATUS_ACTIVE)
                    ChestPursuitBuildingsWindow.show(mOptions, mParams.eventId);
            }
        });

        // These packs are taken by list position, while prices and icons were matched by id. The
        // list needs at least four entries, in id order 1 to 4, for the clicks to open the chest
        // that matches each label.
        ArrayList<HashMap> packs = (ArrayList<HashMap>) mOptions.get("chests");

        final HashMap<String, Object> chest1_pack = packs.get(0);
        final HashMap<String, Object> chest2_pack = packs.get(1);
        final HashMap<String, Object> chest3_pack = packs.get(2);
        final HashMap<String, Object> chest4_pack = packs.get(3);
        // Like the parsing loop above, this goes through String.valueOf, so the top chest's cost
        // may be stored as a number or a String.
        final int maxPoints = Integer.parseInt(String.valueOf(chest4_pack.get("cost")));

        Button buy_points = (Button)dialog().findViewById(R.id.buy_points);
        buy_points.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                actionBuyPoints(maxPoints);
            }
          });

        // The opened icon is passed along so the pack window shows the chest open. updateWithInfo
        // makes the image unclickable once the chest is bought.
        chest1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                ChestPursuitPackWindow.show(chest1_pack, mEvent, mChest1Icon_opened);
            }
          });

        chest2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                ChestPursuitPackWindow.show(chest2_pack, mEvent, mChest2Icon_opened);
            }
          });

        chest3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                ChestPursuitPackWindow.show(chest3_pack, mEvent, mChest3Icon_opened);
            }
          });

        chest4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                ChestPursuitPackWindow.show(chest4_pack, mEvent, mChest4Icon_opened);
            }
          });

        // The price labels open the same pack as their chest image and are made unclickable in the
        // same way once bought.
        price1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                ChestPursuitPackWindow.show(chest1_pack, mEvent, mChest1Icon_opened);
            }
        });

        price2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                ChestPursuitPackWindow.show(chest2_pack, mEvent, mChest2Icon_opened);
            }
          });

        price3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                ChestPursuitPackWindow.show(chest3_pack, mEvent, mChest3Icon_opened);
            }
          });

        price4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                ChestPursuitPackWindow.show(chest4_pack, mEvent, mChest4Icon_opened);
            }
        });

        // A close notification goes through dismiss, so the timer is cancelled and onClose runs as
        // for any other close.
        hideWindow = new NotificationObserver("ActionCloseChestPursuit") {
            @Override
            public void onMessage(Object sender, Object userInfo) {
                dialog().dismiss();
            }
        };

        // The notification's userInfo is expected to be a HashMap shaped like the options, with
        // points_id and bought. It is cast that way in updateWithInfo.
        updateWindow = new NotificationObserver("ActionUpdateChestPursuitWindow") {
                @Override
                public void onMessage(Object sender, Object userInfo) {
                    updateWithInfo(userInfo);
                }
            };

        // Registered only after all views are set, because updateWithInfo touches them. onClose
        // removes both observers.
        NotificationCenter.defaultCenter().addObserver(hideWindow);
        NotificationCenter.defaultCenter().addObserver(updateWindow);

        // The timer is attached to this dialog and counts from the time given to show. Dismiss
        // cancels it, and it is hidden once all chests are bought.
        mTimer = new Timer(dialog(), mParams.time, Color.argb(0xff, 0xff, 0xff, 0x00),15, null, false, true, false);
        // Showing fires the OnShowListener, which calls appear.
        dialog().show();
    }

    /**
     * Dismissing runs the dismiss listener, so the timer is stopped and onClose cleans up.
     */
    private void actionCancel() {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    /**
     * Refreshes the points text, the price colours and the progress, then applies any bought list.
     * It runs on the view thread, so notifications from other threads can call it.
     */
    public void updateWithInfo(final Object userInfo) {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                // Keeps the close button text in line with an event that is already finishing, for
                // example when the window is reopened after every chest was bought.
                if(mEvent != null && mEvent.status() == Event.EVENT_STATUS_DELAYED_FINISH)
                    close.setText(Game.getStringById("completeEvent"));

                String pointsStr = String.format(Game.getStringById("pursuitpoint_got2"),ServiceLocator.getProfileState().getChestPursuitPoints(mPointsId),mPersuitPointsName2);;
                points.setText(pointsStr);

                changeColors();

                updateProgressBar();

                // A null userInfo, as from the initial call without bought data, only refreshes
                // the points and the progress.
                HashMap<String, Object> options = (HashMap<String, Object>) userInfo;
                if (null != options) {
                    // Updates for a different points currency are ignored, so other pursuit
                    // windows' data does not mark chests here.
                    if (options.containsKey("points_id") && ((String) options.get("points_id")).equals(mPointsId)) {
                        if(options.containsKey("bought")) {
                            // contains(1) autoboxes to Integer, so the list entries must be
                            // Integer values to match. Long or String ids would not be found. The
                            // bought styling here comes after changeColors, so it wins over the
                            // price colouring.
                            ArrayList<Integer> bought_packs = (ArrayList<Integer>) options.get("bought");
                            bought_count = 0;
                            if (bought_packs.contains(1)) {
                                price1.setText(Game.getStringById("bought"));
                                price1.setBackgroundResource(R.drawable.score_full);
                                price1.setClickable(false);
                                price1.setTextColor(Color.argb(255, 255, 255, 255));
                                price1.setShadowLayer(2.0f, 0.0f, 0.0f, Color.argb(255, 0, 0, 0));
                                chest1.setClickable(false);
                                Bitmap img1 = ServiceLocator.getContentService().getImage(mChest1Icon_opened);
                                if (img1 != null) chest1.setImageBitmap(img1);
                                bought_count++;
                            }
                            if (bought_packs.contains(2)) {
                                price2.setText(Game.getStringById("bought"));
                                price2.setBackgroundResource(R.drawable.score_full);
                                price2.setClickable(false);
                                price2.setTextColor(Color.argb(255, 255, 255, 255));
                                price2.setShadowLayer(2.0f, 0.0f, 0.0f, Color.argb(255, 0, 0, 0));
                                chest2.setClickable(false);
                                Bitmap img2 = ServiceLocator.getContentService().getImage(mChest2Icon_opened);
                                if (img2 != null) chest2.setImageBitmap(img2);
                                bought_count++;
                            }
                            if (bought_packs.contains(3)) {
                                price3.setText(Game.getStringById("bought"));
                                price3.setBackgroundResource(R.drawable.score_full);
                                price3.setClickable(false);
                                price3.setTextColor(Color.argb(255, 255, 255, 255));
                                price3.setShadowLayer(2.0f, 0.0f, 0.0f, Color.argb(255, 0, 0, 0));
                                chest3.setClickable(false);
                                Bitmap img3 = ServiceLocator.getContentService().getImage(mChest3Icon_opened);
                                if (img3 != null) chest3.setImageBitmap(img3);
                                bought_count++;
                            }
                            if (bought_packs.contains(4)) {
                                price4.setText(Game.getStringById("bought"));
                                price4.setBackgroundResource(R.drawable.score_full);
                                price4.setClickable(false);
                                price4.setTextColor(Color.argb(255, 255, 255, 255));
                                price4.setShadowLayer(2.0f, 0.0f, 0.0f, Color.argb(255, 0, 0, 0));
                                chest4.setClickable(false);
                                Bitmap img4 = ServiceLocator.getContentService().getImage(mChest4Icon_opened);
                                if (img4 != null) chest4.setImageBitmap(img4);
                                bought_count++;
                            }
                            // With all four chests bought, the timer is hidden and the finished
                            // text is shown. The event is moved to delayed finish, so the close
                            // button now goes through actionShutDownEvent.
                            if (bought_count == CHEST_AMOUNT)
                            {
                                mTimer.setVisibility(View.INVISIBLE);
                                mFinishedText.setVisibility(View.VISIBLE);
                                close.setText(Game.getStringById("completeEvent"));
                                mEvent.setStatus(Event.EVENT_STATUS_DELAYED_FINISH);
                            }
                        }
                    }
                }
            }
        });
    }
    /**
     * Changes only the background, colour and shadow of each label, never its text, so a "bought"
     * label keeps its text on refresh.
     */
    private void changeColors()
    {
        long currentPoints = ServiceLocator.getProfileState().getChestPursuitPoints(mPointsId);

        // The check is inclusive. With prices 100, 250, 500 and 1000 and 250 points, the first two
        // labels get the full style and the last two the plain brown style.
        if(currentPoints >= chest_price1) {
            price1.setBackgroundResource(R.drawable.score_full);
            price1.setTextColor(Color.argb(255, 255, 255, 255));
            price1.setShadowLayer(2.0f, 0.0f, 0.0f, Color.argb(255, 0, 0, 0));
        }else {
            price1.setBackgroundResource(R.drawable.score);
            price1.setTextColor(Color.argb(255, 87, 41, 0));
            price1.setShadowLayer(0.0f, 0.0f, 0.0f, Color.argb(0, 0, 0, 0));
        }

        if(currentPoints >= chest_price2) {
            price2.setBackgroundResource(R.drawable.score_full);
            price2.setTextColor(Color.argb(255, 255, 255, 255));
            price2.setShadowLayer(2.0f, 0.0f, 0.0f, Color.argb(255, 0, 0, 0));
        }else {
            price2.setBackgroundResource(R.drawable.score);
            price2.setTextColor(Color.argb(255, 87, 41, 0));
            price2.setShadowLayer(0.0f, 0.0f, 0.0f, Color.argb(0, 0, 0, 0));
        }

        if(currentPoints >= chest_price3) {
            price3.setBackgroundResource(R.drawable.score_full);
            price3.setTextColor(Color.argb(255, 255, 255, 255));
            price3.setShadowLayer(2.0f, 0.0f, 0.0f, Color.argb(255, 0, 0, 0));
        }else {
            price3.setBackgroundResource(R.drawable.score);
            price3.setTextColor(Color.argb(255, 87, 41, 0));
            price3.setShadowLayer(0.0f, 0.0f, 0.0f, Color.argb(0, 0, 0, 0));
        }

        if(currentPoints >= chest_price4) {
            price4.setBackgroundResource(R.drawable.score_full);
            price4.setTextColor(Color.argb(255, 255, 255, 255));
            price4.setShadowLayer(2.0f, 0.0f, 0.0f, Color.argb(255, 0, 0, 0));
        }else {
            price4.setBackgroundResource(R.drawable.score);
            price4.setTextColor(Color.argb(255, 87, 41, 0));
            price4.setShadowLayer(0.0f, 0.0f, 0.0f, Color.argb(0, 0, 0, 0));
        }
    }
    private void updateProgressSlider(int currentPoints)
    {
        // Scaling by 10000 keeps the fraction of width over max in integer maths. With max 4000
        // and progress 2200: 4820000 / 4000 = 1205, 1205 * 2200 / 10000 = 265, and 265 - 38 = 227
        // dp.
        int max = mProgressBar.getMax();
        int progress = mProgressBar.getProgress();

        // Slider position in dp along the bar, centred on the current progress
        int sliderMargin = PROGRESS_BAR_WIDTH * 10000 / max * progress / 10000 - 38;

        // Pins the slider inside the bar. A margin that would push its right edge past 482 becomes
        // 482 - 76 = 406, and a negative margin becomes 0.
        if(sliderMargin+SLIDER_WIDTH >= PROGRESS_BAR_WIDTH)
            sliderMargin = PROGRESS_BAR_WIDTH - SLIDER_WIDTH;
        else if(sliderMargin < 0)
            sliderMargin = 0;

        // Converts dp to pixels. For example, 227 dp at density 2.0 gives (int)(454 + 0.5) = 454
        // px, and the 0.5 rounds to the nearest pixel.
        float scale = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

        sliderMargin = (int) (sliderMargin * scale + 0.5f);

        mProgressSlider.setPadding(sliderMargin,0,0,0);

        // The label shows the points passed in, which updateProgressBar has already capped at the
        // top chest's cost.
        mProgressScore.setText(String.valueOf(currentPoints));
    }
    /**
     * Maps the point total onto the four equal segments of the bar. Progress is interpolated
     * linearly between the previous chest's cost and the cost of the first chest not yet passed,
     * then the slider is moved to match.
     */
    private void updateProgressBar()
    {
        if(mHideProgressBar) return;

        int currentPoints = ServiceLocator.getProfileState().getChestPursuitPoints(mPointsId);
        int max = chest_price4;

        // Points above the top cost fill the bar exactly, and the slider label then shows the top
        // cost rather than the real total.
        if(currentPoints > max)
            currentPoints = max;

        // The segment thresholds in chest order. The segments stay in order only if each cost is
        // higher than the one before.
        int[] array = {0,0,0,0};
        array[0] = chest_price1;
        array[1] = chest_price2;
        array[2] = chest_price3;
        array[3] = max;

        int progress = 0;

        // Each chest takes an equal segment of the bar; interpolate within the segment reached
	    for(int i = 0,prev = 0; i < CHEST_AMOUNT; i++) {
            // The loop stops at the first chest whose cost has not been exceeded. The last segment
            // is taken whenever none of the earlier ones match, and the cap above keeps points
            // within it. For i = 0, prev stays 0.
            if ((i + 1 == CHEST_AMOUNT) || currentPoints <= array[i]) {
                if (i != 0)
                    prev = array[i - 1];
                // Here max*CHEST_AMOUNT/4 equals max, the length of one segment. With prices 100,
                // 250, 500 and 1000 and 300 points, i = 2 and prev = 250, so progress = 1000*2 +
                // 50*1000/250 = 2200 of 4000.
                progress = max*CHEST_AMOUNT/4 * i + (currentPoints - prev) * max*CHEST_AMOUNT/4/(array[i] - prev);
                break;
            }
	    }
        mProgressBar.setProgress(progress);

        updateProgressSlider(currentPoints);
    }
    /**
     * Asks for confirmation before ending a delayed-finish event. The message comes from the
     * complete_event_alert option. The no button has no callback, so it leaves the window open.
     */
    private void actionShutDownEvent() {
        String title = Game.getStringById("completeEventAlertTitle");
        String msg = (String)mOptions.get("complete_event_alert");
        String aText = Game.getStringById("buttonYesText");
        String cText = Game.getStringById("buttonNoText");

        AlertLayer.showAlert(title, msg, aText,
                new AlertLayer.OnClickListener() {

                    // Closes the window first, so onClose runs, and then forces the event to shut
                    // down.
                    @Override
                    public void onClick() {
                        actionCancel();
                        if(mEvent != null) {
                            ServiceLocator.getEvents().forceShutdownDelayedEvent(mEvent);
                        }
                    }
                }
                , cText, null, null);
    }

    private void actionShutDownEventWithoutAlert() {
        dialog().dismiss();
        if(mEvent != null) {
            ServiceLocator.getEvents().forceShutdownDelayedEvent(mEvent);
        }
    }

    private void onClose() {
        // Clearing the flag here allows show to open a new window later. Both cancel and dismiss
        // lead here. The observers are removed so the closed window gets no more notifications.
        showed = false;
        NotificationCenter.defaultCenter().removeObserver(hideWindow);
        NotificationCenter.defaultCenter().removeObserver(updateWindow);
        discard();
    }

    private void actionBuyPoints(int maxPoints)
    {
    }
}
