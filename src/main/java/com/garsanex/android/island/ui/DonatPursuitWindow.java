/*
 * Shows a modal event window in which the player's count of one resource unlocks six chests along
 * a progress bar. The static show() refuses a second window and builds this one on the UI thread,
 * and createLandScapeDialog then reads the options map ("resource", "title", "text", "chests",
 * optional "bought"). From it, that method fills the price labels and closed chest images and
 * wires clicks that open DonatPursuitPackWindow for a chest. Two notifications drive the open
 * window: one closes it, and the other passes a new bought list to updateWithInfo, which refreshes
 * the count, labels and bar and marks bought chests as opened. Every dismissal ends in
 * onDialogDismiss, which clears the static flag and unregisters both observers.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

/**
 * Keeps six parallel sets of fields (image view, price label, price) for chests 1 to 6; the loops
 * in createLandScapeDialog pack them into arrays where slot i holds chest i+1.
 */
public class DonatPursuitWindow extends WindowDialog{
    /**
     * Set by the constructor and read when the views are built; it carries the event time and the
     * options map.
     */
    private Params mParams;
    /**
     * Static, so it is shared by every instance. show() sets it before posting, so a second call
     * returns at once while a window is pending or open; it is cleared by initDialogFail, the
     * close observer and onDialogDismiss.
     */
    private static boolean showed = false;
    private Button close;
    /**
     * Number of chests marked bought by the latest bought list; it is reset to 0 for each list, so
     * it counts that list rather than adding up across updates.
     */
    private int bought_count = 0;
    private ImageView chest1;
    private ImageView chest2;
    private ImageView chest3;
    private ImageView chest4;
    private ImageView chest5;
    private ImageView chest6;

    /**
     * Maximum of the progress bar; updateProgressBar fills it completely once the count reaches
     * the sixth price.
     */
    public static final int MAX = 100;
    /**
     * Bar positions on the 0..MAX scale. Each chest owns the span START..END: the bar reaches a
     * chest's START at exactly its price and jumps to its END once the count passes it, and each
     * gap from one END to the next START fills in proportion to progress between the two prices.
     */
    public static final int CH1_START = 2;
    public static final int CH1_END = 15;
    public static final int CH2_START = 19;
    public static final int CH2_END = 31;
    public static final int CH3_START = 35;
    public static final int CH3_END = 48;
    public static final int CH4_START = 51;
    public static final int CH4_END = 64;
    public static final int CH5_START = 67;
    public static final int CH5_END = 80;
    public static final int CH6_START = 84;
    public static final int CH6_END = 96;

    /**
     * Resource key taken from options "resource"; its count in the profile is the points value
     * that every price is compared against.
     */
    private String mResource;
    private TextView points;
    private TextView price1;
    private TextView price2;
    private TextView price3;
    private TextView price4;
    private TextView price5;
    private TextView price6;
    /**
     * Filled from the "chests" entry with the matching id. A chest with no such entry keeps 0,
     * which any non-negative count meets, so that chest shows as affordable.
     */
    private int chest_price1 = 0;
    private int chest_price2 = 0;
    private int chest_price3 = 0;
    private int chest_price4 = 0;
    private int chest_price5 = 0;
    private int chest_price6 = 0;

    /**
     * The closed image of each chest is shown at creation; the opened image replaces it once the
     * chest is bought and is also handed to the pack window on click.
     */
    private static final String DEFAULT_CHEST_1_CLOSED = "icons/chests/event_leatherchest_02.png";
    private static final String DEFAULT_CHEST_1_OPENED = "icons/chests/event_leatherchest_01.png";
    private static final String DEFAULT_CHEST_2_CLOSED = "icons/chests/event_woodenchest_02.png";
    private static final String DEFAULT_CHEST_2_OPENED = "icons/chests/event_woodenchest_01.png";
    private static final String DEFAULT_CHEST_3_CLOSED = "icons/chests/event_chest6_closed.png";
    private static final String DEFAULT_CHEST_3_OPENED = "icons/chests/event_chest6_opened.png";
    private static final String DEFAULT_CHEST_4_CLOSED = "icons/chests/event_chest5_closed.png";
    private static final String DEFAULT_CHEST_4_OPENED = "icons/chests/event_chest5_opened.png";
    private static final String DEFAULT_CHEST_5_CLOSED = "icons/chests/event_metalchest_02.png";
    private static final String DEFAULT_CHEST_5_OPENED = "icons/chests/event_metalchest_01.png";
    private static final String DEFAULT_CHEST_6_CLOSED = "icons/chests/event_goldenchest_02.png";
    private static final String DEFAULT_CHEST_6_OPENED = "icons/chests/event_goldenchest_01.png";

    /**
     * Both observers are created and registered with the default NotificationCenter in
     * createLandScapeDialog; onDialogDismiss removes them so a closed window receives no further
     * messages.
     */
    private NotificationObserver hideWindow;
    private NotificationObserver updateWindow;
    private StrokedTextView mFinishedText;
    private ProgressBar mProgressBar;
    /**
     * Created just before the dialog is shown and cancelled from the dismiss listener.
     */
    private Timer mTimer;

    /**
     * mParams is assigned before createDialog() runs, so anything that call triggers can already
     * read the time and options from it.
     */
    public DonatPursuitWindow(long time, HashMap<String, Object> options) {
        mParams = new Params(time, options);
        createDialog();
    }

    /**
     * Holds the event time and the caller's options map; the map reference itself is kept, not a
     * copy.
     */
    private class Params
    {
        public long time;
        public HashMap<String, Object> mOptions;

        public Params(final long time, HashMap<String, Object> options)
        {
            this.time = time;
            mOptions = options;
        }
    }

    /**
     * The flag is set before posting, so two quick calls cannot both queue a window. Construction
     * is posted to the OpenGL view, whose post runs the Runnable on the UI thread, because dialogs
     * and views must be built there.
     */
    public static void show(final long time, HashMap<String, Object> options) {
        if (showed)
            return;

        showed = true;

        // Captured in a final local so the anonymous Runnable can use it.
        final HashMap<String, Object> mOptions = options;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new DonatPursuitWindow(time, mOptions);
            }
        });
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {

        dialog().setContentView(R.layout.donatpursuit_view);

        dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                actionCancel();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // mTimer is assigned only near the end of setup, so a dismissal that comes before
                // that finds it null.
                if (mTimer != null)
                    mTimer.timerCancel();
                onDialogDismiss();
            }
        });

        close = (Button) dialog().findViewById(R.id.close_window);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                actionCancel();
            }
        });

        Button gotIt = (Button) dialog().findViewById(R.id.button_close);
        gotIt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                actionCancel();
            }
        });

        // The options map is expected to hold "resource", "title", "text" (HTML) and "chests";
        // "bought" is optional.
        mResource = (String) mParams.mOptions.get("resource");
        mFinishedText = (StrokedTextView) dialog().findViewById(R.id.finished_text);
        mFinishedText.setVisibility(View.INVISIBLE);
        mProgressBar = (ProgressBar) dialog().findViewById(R.id.progressbar);
        mProgressBar.setMax(MAX);
        String title = (String) mParams.mOptions.get("title");
        ((StrokedTextView)dialog().findViewById(R.id.title)).setText(title);
        TextView description = (TextView) dialog().findViewById(R.id.event_description);

        String text = (String) mParams.mOptions.get("text");
        description.setText(Html.fromHtml(text));

        points = (TextView) dialog().findViewById(R.id.points_text);

        // The count is read once here and used for the header text and the reveal loop below.
        long points_c = ServiceLocator.getProfileState().getResourceManager().resourceCount(mResource);

        String res_str = String.format("%s %d", Game.getStringById(R.string.youHaveTextText), points_c);
        points.setText(res_str);

        // Each entry is a map with an "id" from 1 to 6 and a "cost". Ids outside that range are
        // ignored, and a repeated id keeps the last cost read.
        ArrayList<HashMap> chests = (ArrayList<HashMap>) mParams.mOptions.get("chests");
        for (HashMap hch : chests)
        {
            int id = AndroidHelpers.getIntValue(hch.get("id"));
            switch (id) {
                case 1:
                    chest_price1 = AndroidHelpers.getIntValue(hch.get("cost"));
                    break;
                case 2:
                    chest_price2 = AndroidHelpers.getIntValue(hch.get("cost"));
                    break;
                case 3:
                    chest_price3 = AndroidHelpers.getIntValue(hch.get("cost"));
                    break;
                case 4:
                    chest_price4 = AndroidHelpers.getIntValue(hch.get("cost"));
                    break;
                case 5:
                    chest_price5 = AndroidHelpers.getIntValue(hch.get("cost"));
                    break;
                case 6:
                    chest_price6 = AndroidHelpers.getIntValue(hch.get("cost"));
                    break;
            }
        }

        price1 = (TextView) dialog().findViewById(R.id.chest1_price);
        price2 = (TextView) dialog().findViewById(R.id.chest2_price);
        price3 = (TextView) dialog().findViewById(R.id.chest3_price);
        price4 = (TextView) dialog().findViewById(R.id.chest4_price);
        price5 = (TextView) dialog().findViewById(R.id.chest5_price);
        price6 = (TextView) dialog().findViewById(R.id.chest6_price);

        // Prices stay hidden except for affordable chests and the next two after the last affordable one
        int[] price_arr = new int[]{chest_price1, chest_price2, chest_price3, chest_price4, chest_price5, chest_price6};
        TextView[] price_view_arr = new TextView[]{price1, price2, price3, price4, price5, price6};
        // Index of the most recent affordable chest, -1 while none is. Example: count 50, prices
        // 10, 30, 60, 100, 150, 200 shows 10 and 30 (affordable), 60 and 100 (one and two past
        // index 1), and "???" for the rest. With a count below 10, the first two prices still
        // show.
        int last_buyed = -1;
        for (int i = 0; i < 6; i++) {
            price_view_arr[i].setText("???");
            if (price_arr[i] <= points_c) {
                last_buyed = i;
                price_view_arr[i].setText(String.valueOf(price_arr[i]));
            } else if ((i - last_buyed) <= 2)
                price_view_arr[i].setText(String.valueOf(price_arr[i]));
        }

        // Every label starts on the empty background; changeColors below switches the affordable
        // ones to the full one.
        price1.setBackgroundResource(R.drawable.score);
        price2.setBackgroundResource(R.drawable.score);
        price3.setBackgroundResource(R.drawable.score);
        price4.setBackgroundResource(R.drawable.score);
        price5.setBackgroundResource(R.drawable.score);
        price6.setBackgroundResource(R.drawable.score);

        chest1 = (ImageView) dialog().findViewById(R.id.chest1_image);
        chest2 = (ImageView) dialog().findViewById(R.id.chest2_image);
        chest3 = (ImageView) dialog().findViewById(R.id.chest3_image);
        chest4 = (ImageView) dialog().findViewById(R.id.chest4_image);
        chest5 = (ImageView) dialog().findViewById(R.id.chest5_image);
        chest6 = (ImageView) dialog().findViewById(R.id.chest6_image);

        String[] chest_images = new String[]{DEFAULT_CHEST_1_CLOSED, DEFAULT_CHEST_2_CLOSED, DEFAULT_CHEST_3_CLOSED, DEFAULT_CHEST_4_CLOSED, DEFAULT_CHEST_5_CLOSED, DEFAULT_CHEST_6_CLOSED};
        ImageView[] chest_images_view = new ImageView[]{chest1, chest2, chest3, chest4, chest5, chest6};
        for (int i = 0; i < 6; i++) {
            Bitmap bmp = ServiceLocator.getContentService().getImage(chest_images[i]);
            chest_images_view[i].setImageBitmap(bmp);
        }

        // If the options already carry a bought list, those chests are marked from the start;
        // otherwise the call only refreshes the count, labels and bar. Either way, the work is
        // posted and runs after this method returns.
        if (mParams.mOptions.containsKey("bought")) {
            updateWithInfo(mParams.mOptions);
        } else {
            updateWithInfo(null);
        }

        changeColors();
        updateProgressBar();

        Button info = (Button) dialog().findViewById(R.id.info);
        info.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PurchaseWindow.showWithPiastres();
                actionCancel();
            }
        });

        ImageView iv = (ImageView) dialog().findViewById(R.id.event_icon);
        iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PurchaseWindow.showWithPiastres();
                actionCancel();
            }
        });

        // Clicks bind by list position, while prices were bound by the "id" field; the two agree
        // only when entry k has id k+1. The list needs at least six entries, or get() throws.
        final ArrayList<HashMap> chests_arr = (ArrayList<HashMap>) mParams.mOptions.get("chests");
        final HashMap chest1_pack = chests_arr.get(0);
        final HashMap chest2_pack = chests_arr.get(1);
        final HashMap chest3_pack = chests_arr.get(2);
        final HashMap chest4_pack = chests_arr.get(3);
        final HashMap chest5_pack = chests_arr.get(4);
        final HashMap chest6_pack = chests_arr.get(5);

        // A chest's image and its price label both open the same pack, with that chest's opened
        // image.
        chest1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DonatPursuitPackWindow.show(chest1_pack, mResource, DEFAULT_CHEST_1_OPENED);
            }
        });

        chest2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DonatPursuitPackWindow.show(chest2_pack, mResource, DEFAULT_CHEST_2_OPENED);
            }
        });
        chest3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DonatPursuitPackWindow.show(chest3_pack, mResource, DEFAULT_CHEST_3_OPENED);
            }
        });
        chest4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DonatPursuitPackWindow.show(chest4_pack, mResource, DEFAULT_CHEST_4_OPENED);
            }
        });
        chest5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DonatPursuitPackWindow.show(chest5_pack, mResource, DEFAULT_CHEST_5_OPENED);
            }
        });
        chest6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DonatPursuitPackWindow.show(chest6_pack, mResource, DEFAULT_CHEST_6_OPENED);
            }
        });

        price1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DonatPursuitPackWindow.show(chest1_pack, mResource, DEFAULT_CHEST_1_OPENED);
            }
        });

        price2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DonatPursuitPackWindow.show(chest2_pack, mResource, DEFAULT_CHEST_2_OPENED);
            }
        });
        price3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DonatPursuitPackWindow.show(chest3_pack, mResource, DEFAULT_CHEST_3_OPENED);
            }
        });
        price4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DonatPursuitPackWindow.show(chest4_pack, mResource, DEFAULT_CHEST_4_OPENED);
            }
        });
        price5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DonatPursuitPackWindow.show(chest5_pack, mResource, DEFAULT_CHEST_5_OPENED);
            }
        });
        price6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DonatPursuitPackWindow.show(chest6_pack, mResource, DEFAULT_CHEST_6_OPENED);
            }
        });

        // Dismissing here fires the dismiss listener, which cancels the timer and runs
        // onDialogDismiss.
        hideWindow = new NotificationObserver("ActionCloseDonatPursuit") {
            @Override
            public void onMessage(Object sender, Object userInfo) {
                showed = false;
                dialog().dismiss();
            }
        };

        // userInfo is expected to be a HashMap; a "bought" key in it marks chests as opened.
        updateWindow = new NotificationObserver("ActionUpdateDonatPursuitWindow") {
            @Override
            public void onMessage(Object sender, Object userInfo) {
                updateWithInfo(userInfo);
            }
        };

        NotificationCenter.defaultCenter().addObserver(hideWindow);
        NotificationCenter.defaultCenter().addObserver(updateWindow);

        mTimer = new Timer(dialog(), mParams.time, Color.argb(255, 255, 255, 0), 15, null, false, true, false);

        dialog().show();
    }

    /**
     * Shared by the cancel listener, both close buttons, the two shop links and the all-bought
     * case in updateWithInfo. It plays the click sound, dismisses and cleans up.
     */
    private void actionCancel() {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
        onDialogDismiss();
    }

    /**
     * Clearing the flag lets show() open a new window. Removing the observers stops notifications
     * from reaching views of a dismissed dialog.
     */
    private void onDialogDismiss() {
        showed = false;
        NotificationCenter.defaultCenter().removeObserver(hideWindow);
        NotificationCenter.defaultCenter().removeObserver(updateWindow);
        discard();
    }

    /**
     * The work is posted to the UI thread, so callers on other threads can use this method, and
     * the changes land after the call returns, in order with other posted work.
     */
    public void updateWithInfo(final Object userInfo) {

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                long points_c = ServiceLocator.getProfileState().getResourceManager().resourceCount(mResource);
                String res_str = String.format("%s %d", Game.getStringById(R.string.youHaveTextText), points_c);
                points.setText(res_str);

                // These run before the bought marks below; if the order were reversed,
                // changeColors would overwrite the done text of a bought, affordable chest with
                // the take text.
                changeColors();
                updateProgressBar();

                // Casting null is legal, so the null check can come after the cast.
                HashMap userInfoAsMap = (HashMap) userInfo;
                if (userInfo!=null) {
                    if (userInfoAsMap.containsKey("bought")) {
                        // A list of bought chest ids. contains(1) boxes to Integer, so an entry
                        // only matches if it is an Integer; a Long 1 would not be equal to it.
                        ArrayList bought = (ArrayList) userInfoAsMap.get("bought");
                        bought_count = 0;
                        if (bought.contains(1)) {
                            price1.setText(R.string.done_spec_char);
                            price1.setBackgroundResource(R.drawable.score_full);
                            // Unclickable label and image stop a bought chest from opening its
                            // pack again.
                            price1.setClickable(false);
                            price1.setTextSize(17);
                            chest1.setClickable(false);
                            Bitmap bmp = ServiceLocator.getContentService().getImage(DEFAULT_CHEST_1_OPENED);
                            if (bmp != null)
                                chest1.setImageBitmap(bmp);
                            bought_count++;
                        }
                        if (bought.contains(2)) {
                            price2.setText(R.string.done_spec_char);
                            price2.setBackgroundResource(R.drawable.score_full);
                            price2.setClickable(false);
                            price2.setTextSize(17);
                            chest2.setClickable(false);
                            Bitmap bmp = ServiceLocator.getContentService().getImage(DEFAULT_CHEST_2_OPENED);
                            if (bmp != null)
                                chest2.setImageBitmap(bmp);
                            bought_count++;
                        }
                        if (bought.contains(3)) {
                            price3.setText(R.string.done_spec_char);
                            price3.setBackgroundResource(R.drawable.score_full);
                            price3.setClickable(false);
                            price3.setTextSize(17);
                            chest3.setClickable(false);
                            Bitmap bmp = ServiceLocator.getContentService().getImage(DEFAULT_CHEST_3_OPENED);
                            if (bmp != null)
                                chest3.setImageBitmap(bmp);
                            bought_count++;
                        }

                        if (bought.contains(4)) {
                            price4.setText(R.string.done_spec_char);
                            price4.setBackgroundResource(R.drawable.score_full);
                            price4.setClickable(false);
                            price4.setTextSize(17);
                            chest4.setClickable(false);
                            Bitmap bmp = ServiceLocator.getContentService().getImage(DEFAULT_CHEST_4_OPENED);
                            if (bmp != null)
                                chest4.setImageBitmap(bmp);
                            bought_count++;
                        }

                        if (bought.contains(5)) {
                            price5.setText(R.string.done_spec_char);
                            price5.setBackgroundResource(R.drawable.score_full);
                            price5.setClickable(false);
                            price5.setTextSize(17);
                            chest5.setClickable(false);
                            Bitmap bmp = ServiceLocator.getContentService().getImage(DEFAULT_CHEST_5_OPENED);
                            if (bmp != null)
                                chest5.setImageBitmap(bmp);
                            bought_count++;
                        }

                        if (bought.contains(6)) {
                            price6.setText(R.string.done_spec_char);
                            price6.setBackgroundResource(R.drawable.score_full);
                            price6.setClickable(false);
                            price6.setTextSize(17);
                            chest6.setClickable(false);
                            Bitmap bmp = ServiceLocator.getContentService().getImage(DEFAULT_CHEST_6_OPENED);
                            if (bmp != null)
                                chest6.setImageBitmap(bmp);
                            bought_count++;
                        }

                        // When all six chests are bought, the window closes itself.
                        if (bought_count == 6){
                            actionCancel();
                        }
                    }
                }
            }
        });
    }

    /**
     * A count at or above a price puts that label in the take state: full background, white text
     * with a black shadow, and the take string at size 11. Otherwise the label gets the empty
     * background, brown text and no shadow, but its text and size are left as they were ("???" or
     * the price). Example: count 30 and price 30 gives the take state.
     */
    private void changeColors() {
        long points_c = ServiceLocator.getProfileState().getResourceManager().resourceCount(mResource);
        if (points_c >= chest_price1) {
            price1.setBackgroundResource(R.drawable.score_full);
            price1.setTextColor(Color.argb(255, 255, 255, 255));
            price1.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
            price1.setText(R.string.soc_action_take);
            price1.setTextSize(11);
        } else {
            price1.setBackgroundResource(R.drawable.score);
            price1.setTextColor(Color.argb(255, 87, 41, 0));
            price1.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }
        if (points_c >= chest_price2) {
            price2.setBackgroundResource(R.drawable.score_full);
            price2.setTextColor(Color.argb(255, 255, 255, 255));
            price2.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
            price2.setText(R.string.soc_action_take);
            price2.setTextSize(11);
        } else {
            price2.setBackgroundResource(R.drawable.score);
            price2.setTextColor(Color.argb(255, 87, 41, 0));
            price2.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }
        if (points_c >= chest_price3) {
            price3.setBackgroundResource(R.drawable.score_full);
            price3.setTextColor(Color.argb(255, 255, 255, 255));
            price3.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
            price3.setText(R.string.soc_action_take);
            price3.setTextSize(11);
        } else {
            price3.setBackgroundResource(R.drawable.score);
            price3.setTextColor(Color.argb(255, 87, 41, 0));
            price3.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }
        if (points_c >= chest_price4) {
            price4.setBackgroundResource(R.drawable.score_full);
            price4.setTextColor(Color.argb(255, 255, 255, 255));
            price4.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
            price4.setText(R.string.soc_action_take);
            price4.setTextSize(11);
        } else {
            price4.setBackgroundResource(R.drawable.score);
            price4.setTextColor(Color.argb(255, 87, 41, 0));
            price4.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }
        if (points_c >= chest_price5) {
            price5.setBackgroundResource(R.drawable.score_full);
            price5.setTextColor(Color.argb(255, 255, 255, 255));
            price5.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
            price5.setText(R.string.soc_action_take);
            price5.setTextSize(11);
        } else {
            price5.setBackgroundResource(R.drawable.score);
            price5.setTextColor(Color.argb(255, 87, 41, 0));
            price5.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }
        if (points_c >= chest_price6) {
            price6.setBackgroundResource(R.drawable.score_full);
            price6.setTextColor(Color.argb(255, 255, 255, 255));
            price6.setShadowLayer(2, 0, 0, Color.argb(255, 0, 0, 0));
            price6.setText(R.string.soc_action_take);
            price6.setTextSize(11);
        } else {
            price6.setBackgroundResource(R.drawable.score);
            price6.setTextColor(Color.argb(255, 87, 41, 0));
            price6.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
        }
    }

    // Between two chest prices the bar fills the gap from one chest's end marker to the next chest's start marker
    private void updateProgressBar() {
        // Example with first prices 10 and 30: count 5 gives 5/10*2 = 1. Count 10 gives 2. Count
        // 11 gives 15 + (1/20)*4 = 15.2, which is cut to 15. Count 20 gives 17, and count 30 gives
        // 19.
        double needed;
        Long points_c = ServiceLocator.getProfileState().getResourceManager().resourceCount(mResource);
        double timepoints = points_c.doubleValue();
        // With a first price of 0 and a count of 0, 0.0/0 gives NaN, which the int cast at the end
        // turns into 0. Equal neighbouring prices make their range empty, so the division in that
        // branch is never reached.
        if (timepoints <= chest_price1) {
            needed = timepoints / chest_price1 * CH1_START;
        } else if ((timepoints > chest_price1) && (timepoints <= chest_price2)) {
            double len_need = timepoints - chest_price1;
            needed = CH1_END + (len_need / (chest_price2 - chest_price1)) * (CH2_START - CH1_END);
        } else if ((timepoints > chest_price2) && (timepoints <= chest_price3)) {
            double len_need = timepoints - chest_price2;
            needed = CH2_END + (len_need / (chest_price3 - chest_price2)) * (CH3_START - CH2_END);
        } else if ((timepoints > chest_price3) && (timepoints <= chest_price4)) {
            double len_need = timepoints - chest_price3;
            needed = CH3_END + (len_need / (chest_price4 - chest_price3)) * (CH4_START - CH3_END);
        } else if ((timepoints > chest_price4) && (timepoints <= chest_price5)) {
            double len_need = timepoints - chest_price4;
            needed = CH4_END + (len_need / (chest_price5 - chest_price4)) * (CH5_START - CH4_END);
        } else if ((timepoints > chest_price5) && (timepoints < chest_price6)) {
            double len_need = timepoints - chest_price5;
            needed = CH5_END + (len_need / (chest_price6 - chest_price5)) * (CH6_START - CH5_END);
        } else if (timepoints >= chest_price6)
            needed = MAX;
        else
            needed = 0;

        // The cast drops the fraction, so the bar only moves in whole steps out of MAX.
        mProgressBar.setProgress((int) needed);
    }
}
