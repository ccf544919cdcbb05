/*
 * Shows a modal alert for a boss chest that counts down, once a second, the time until the chest
 * is ready and the time until the boss resets. The static show() call uses a static flag to allow
 * one alert at a time, stops cocos2d touch dispatch and pauses the director, then builds the
 * dialog through the OpenGL view's queue. createLandScapeDialog sets up the layout, buttons and
 * listeners, fills the rows once, and starts a one-thread scheduler that posts update() every
 * second. update() rebuilds the info rows through constaractView and textViewTimeLeft. Dismissing
 * the dialog stops the scheduler, clears the flag, restarts boss updates and discards the window.
 */
package com.garsanex.android.island.ui.boss;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.Constants;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.boss.Boss;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WindowDialog;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;
import java.io.InputStream;

/**
 * Dialog window for one boss's chest, built from the boss passed to the constructor.
 */
public class BossChestAlert extends WindowDialog
{
    /**
     * Shows the boss chest alert as a modal dialog
     * @param boss the boss whose chest is shown
     */
    public static void show(final Boss boss)
    {
        // The static flag blocks a second alert while one is open or being built. It is cleared
        // only in initDialogFail and onDialogDismiss.
        if (showed)
        {
            return;
        }

        showed = true;
        // Touch dispatch and the director are stopped before the dialog exists, so the scene does
        // not react underneath it.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();
        // Construction is posted to the OpenGL view, so the dialog is built on the UI thread
        // rather than on the caller's thread.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            @Override
            public void run()
            {
                new BossChestAlert(boss);
            }
        });
    }

    /**
     * Clears the flag when building fails. Without this, every later show() call would return
     * early.
     */
    @Override
    public void initDialogFail()
    {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog()
    {
        dialog().setContentView(R.layout.boss_chest_alert_view);
        mBoss = mParams.boss;

        final ImageView imageView = (ImageView) dialog().findViewById(R.id.image);

        TextView titleTextView = (TextView) dialog().findViewById(R.id.titleText);
        titleTextView.setText(Game.getStringById(mBoss.title()));

        RelativeLayout buttonLayout = (RelativeLayout) dialog().findViewById(R.id.buttonLayout);
        int level = ServiceLocator.getGameService().getCurrentMapIndex();

        // The travel button is shown only when the current map index is above 0. On map 0 its
        // layout is gone.
        if (level > 0)
        {
            buttonLayout.setVisibility(View.VISIBLE);
            TextView buttonTextView = (TextView) dialog().findViewById(R.id.buttonGreenText);
            buttonTextView.setText(Game.getStringById(R.string.gotoFBEvent));
            Button nextLevelButton = (Button) dialog().findViewById(R.id.but_first);
            nextLevelButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    SoundSystem.playSound(R.raw.mouse_click);
                    CGPoint center = new CGPoint();
                    center.x = 1000;
                    center.y = -1210;
                    // Switches to island part 0 at a fixed point, then dismisses, which runs
                    // onDialogDismiss.
                    ServiceLocator.getGameService().switchIslandPartAutoRenewSecondIslandGl(0, false, center);
                    dialog().dismiss();
                }
            });
        }
        else
        {
            buttonLayout.setVisibility(View.GONE);
        }

        // If the icon cannot be loaded, the error is printed and the dialog still shows, with an
        // empty image.
        try
        {
            InputStream image_name = BitmapHelpers.getBuildingIcon(mBoss.objectType());
            Bitmap icon = AndroidHelpers.decodeImage(image_name);
            imageView.setImageBitmap(icon);
        }
        catch (Exception excep)
        {
            excep.printStackTrace();
        }

        Button exitButton = (Button) dialog().findViewById(R.id.closeButton);
        exitButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                SoundSystem.playSound(R.raw.mouse_click);
                dialog().dismiss();
            }
        });

        // The reset time is read once here, but the chest time is read again on every update().
        mBossResetTime = mBoss.timeBossWillReset();

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                onDialogDismiss();
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                appear();
            }
        });

        mInfoLayout = (LinearLayout) dialog().findViewById(R.id.infoLinearLayout);

        // mInfoLayout must be found first, because update() fills it now, so rows are present
        // before the first tick one second later.
        update();

        // A one-thread scheduler ticks every 1000 ms after a 1000 ms delay. Each tick posts
        // update() to the UI thread, because update() replaces views.
        mExecutorLocal = new ScheduledThreadPoolExecutor(1);
        mExecutorLocal.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        update();
                    }
                });
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        // The dialog is shown last, after both listeners are attached, so appear() runs on show.
        dialog().show();
    }

    /**
     * Null whenever no scheduler is running. shutdownExecutor sets it back to null.
     */
    private ScheduledThreadPoolExecutor mExecutorLocal;
    private LinearLayout mInfoLayout;
    private Boss mBoss;

    private Params mParams;

    private NotificationObserver mNotifyMapLoad;
    /**
     * Static, so it is shared by all instances and stays set between show() and dismissal.
     */
    private static boolean showed;
    /**
     * Epoch seconds, since update() compares it with currentTimeMillis() / 1000.
     */
    private long mBossResetTime;


    /**
     * mParams is set before createDialog() because createLandScapeDialog reads mParams.boss.
     */
    public BossChestAlert(Boss boss)
    {
        mParams = new Params(boss);
        createDialog();
    }

    /**
     * Stops the ticks first so no further update() is scheduled, then frees show() for the next
     * alert and resumes boss updates.
     */
    private void onDialogDismiss()
    {
        shutdownExecutor();
        showed = false;
        ServiceLocator.getGameService().startBossUpdate();
        discard();
    }

    /**
     * Safe to call repeatedly. shutdownNow cancels the pending periodic task.
     */
    private void shutdownExecutor()
    {
        if (mExecutorLocal != null)
        {
            mExecutorLocal.shutdownNow();
            mExecutorLocal = null;
        }
    }

    /**
     * Rebuilds every info row from scratch: an optional gift row, the chest time row, and the boss
     * reset text.
     */
    private void update()
    {
        // Seconds left until the boss reset. For example, a reset at 1000 with the current time at
        // 940 gives 60.
        int secs_boss = AndroidHelpers.getIntValue(mBossResetTime - System.currentTimeMillis() / 1000);
        int secs_show = AndroidHelpers.getIntValue(mBoss.timeChestGeneration() - System.currentTimeMillis() / 1000);

        // When either countdown has ended and the player is on map 0, the dialog is dismissed. The
        // rest of this call still rebuilds the rows.
        if (secs_show < 1 || secs_boss < 1)
        {
            if (ServiceLocator.getGameService().getCurrentMapIndex() == 0)
            {
                dialog().dismiss();
            }
        }

        boolean is_ready = false;
        // For an int, this is the same test as secs_show < 1 above: the chest counts as ready once
        // its countdown reaches zero.
        if (secs_show <= 0)
        {
            is_ready = true;
        }

        mInfoLayout.removeAllViews();

        int resultCount = 0;
        // Formatted with 1 when ready and 0 otherwise, plus the fixed "1", so a ready chest shows
        // the arguments 1 and "1".
        String cashCount = String.format(Game.getStringById("cashComplexTextMoney1Value"), (is_ready ? 1 : 0), "1");
        String cashCaption = Game.getStringById("cashComplexTextMoney2Caption");

        // Unchecked cast through a raw HashMap. When the boss id has no entry, the gift row and
        // the text override are both skipped.
        HashMap<String, HashMap<String, Object>> bosses = (HashMap<String, HashMap<String, Object>>)(HashMap) StaticInfo.instance().getBosses();
        HashMap<String, Object> current_boss = bosses.get(mBoss.id());
        if (current_boss != null)
        {
            String boss_icon = current_boss.get("chest_alert_gift_icon") + ".png";
            // resultCount is the number of rows added before the time row, and it picks that row's
            // top margin: 1 gives -4dp and 0 gives -2dp.
            resultCount++;
            mInfoLayout.addView(constaractView(cashCaption, cashCount, boss_icon, 0));
        }

        String timeCount = Game.getStringById("cashEstimatedComplexTextValue");
        String timeCaption = Game.getStringById("cashEstimatedComplexTextCaption");
        String tmp_text = String.format(timeCount, (Helpers.timeStrSecond(secs_show)));
        // If the formatted time is empty, a literal zero minutes and zero seconds string is shown
        // instead.
        if (tmp_text.length() == 0)
        {
            tmp_text = "0" + Game.getStringById(R.string.minChar) + " 0" + Game.getStringById(R.string.secChar);
        }
        mInfoLayout.addView(constaractView(timeCaption, tmp_text, "cash_estimated.png", resultCount));
        String bossResetCaption = Game.getStringById(R.string.ship_boss_building_window_text);

        if (current_boss != null)
        {
            // A boss entry may name its own string id for the reset caption; otherwise the default
            // ship boss text stays.
            if (current_boss.containsKey("chestAlertText"))
            {
                bossResetCaption = Game.getStringById((String.valueOf(current_boss.get("chestAlertText"))));
            }
        }
        // HTML with a leading line break and the remaining time in bold, rendered by
        // textViewTimeLeft through Html.fromHtml.
        bossResetCaption = String.format("<br>%s <b>%s</b>",  bossResetCaption, Helpers.timeStrSecond(secs_boss));
        mInfoLayout.addView(textViewTimeLeft(bossResetCaption, "#733600"));
    }


    /**
     * Builds a 12sp HTML-rendered label in the given colour, with a bottom padding of 4 ×
     * Constants.DENSITY pixels.
     */
    public TextView textViewTimeLeft(String text, String color)
    {
        Context context = CCDirector.sharedDirector().getActivity().getApplicationContext();
        final TextView textView = new TextView(context);
        textView.setText(Html.fromHtml(text));
        textView.setTextColor(Color.parseColor(color));
        textView.setTextSize(12);
        textView.setPadding(0, 0, 0, (int)(Constants.DENSITY * 4));

        return textView;
    }

    /**
     * Shorthand for a plain-text 14sp label.
     */
    public TextView constructTextView(String text, String color, boolean bold)
    {
        return constaractTextView(text, color, bold, 14, false);
    }

    /**
     * Renders the text as HTML only when need_htmlfomat is true. The colour must be a string
     * Color.parseColor accepts, or it throws.
     */
    public TextView constaractTextView(String text, String color, boolean bold, int size, boolean need_htmlfomat )
    {
        Context context = CCDirector.sharedDirector().getActivity().getApplicationContext();
        final TextView textView = new TextView(context);
        if (need_htmlfomat == true)
        {
            textView.setText(Html.fromHtml(text));
        }
        else
        {
            textView.setText(text);
        }
        textView.setTextColor(Color.parseColor(color));
        if (bold)
        {
            textView.setTypeface(null, Typeface.BOLD);
        }
        textView.setTextSize(size);
        textView.setPadding(0, 0, 0, (int)(Constants.DENSITY * 4));

        return textView;
    }

    /**
     * Builds a cell that keeps the layout's value colour, with no bold text and no extra line.
     */
    public View constaractView(String caption, String value, String image, int result_counter)
    {
        return constaractView(caption, value, "-1", image, result_counter, false, false);
    }

    /**
     * Inflates one caption/value/icon cell with no parent, styles it by the flags, and sets
     * TableRow params based on result_counter.
     */
    private View constaractView(String caption, String value, String color_change, String image, int result_counter, boolean make_update, boolean go_next_line )
    {
        CCDirector director = CCDirector.sharedDirector();
        Activity activity = director.getActivity();
        Context context = activity.getApplicationContext();
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout result_view = (RelativeLayout)  li.inflate(R.layout.building_view_item_cell, null, false);

        TextView caption_view = (TextView) result_view.findViewById(R.id.item_caption);
        ImageView image_view = (ImageView) result_view.findViewById(R.id.item_image);
        TextView value_view = (TextView) result_view.findViewById(R.id.item_value);
        if (make_update == true)
        {
            caption_view.setTypeface(null, Typeface.BOLD);
            value_view.setTypeface(null, Typeface.BOLD);
        }
        // "-1" is the sentinel for keeping the inflated value colour. Any other string is parsed
        // as a colour.
        if ( (color_change.equals("-1")) == false )
        {
            value_view.setTextColor(Color.parseColor(color_change));
        }

        value_view.setText(value);
        caption_view.setText(caption);
        // Bolds the caption, pushes the value onto a new line, and sets a 14px top margin on the
        // existing params.
        if (go_next_line == true)
        {
            caption_view.setTypeface(null, Typeface.BOLD);
            value_view.setText("\n" + value);
            TableRow.LayoutParams lp  = (TableRow.LayoutParams) result_view.getLayoutParams();
            lp.setMargins(lp.leftMargin, 14, lp.rightMargin, lp.bottomMargin);
            result_view.setLayoutParams(lp);
        }


        try {
            // Icons are looked up under icons/building/. A failed load is logged and the image
            // stays empty.
            String image_name = "icons/building/" + image;
            Bitmap icon = ServiceLocator.getContentService().getImage(image_name);
            image_view.setImageBitmap(icon);
        }
        catch (Exception e) {
            Log.e("Building", "icon item lost");
        }
        // Rows after the first get a tighter negative top margin. At density 2.0 that is -8px,
        // compared with -4px for the first row.
        if (result_counter != 0)
        {
            TableRow.LayoutParams lp  = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, AndroidHelpers.getIntValue(-4 * activity.getResources().getDisplayMetrics().density), 0,0);
            result_view.setLayoutParams(lp);
        }
        else
        {
            TableRow.LayoutParams lp  = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, AndroidHelpers.getIntValue(-2 * activity.getResources().getDisplayMetrics().density), 0,0);
            result_view.setLayoutParams(lp);
        }

        return result_view;
    }

    /**
     * Holds the constructor's boss so createLandScapeDialog can read it.
     */
    private class Params
    {
        public Boss boss;

        public Params(Boss boss)
        {
            this.boss = boss;
        }
    }
}
