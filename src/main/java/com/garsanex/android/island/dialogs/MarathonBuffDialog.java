/*
 * Shows a gift-box buff dialog for a GiftBoxItem, with text and a countdown that depend on whether
 * its buff is already active. show() sets the static showing flag, calls d.b().a(false) and
 * c.h().r(), then posts construction. The dismiss listener undoes these with d.b().a(true) and
 * c.h().s(), clears showing and stops the timer. While the buff is active, a one-second executor
 * posts timer refreshes and closes the dialog when time runs out; otherwise the full buff duration
 * is shown once, and the accept button opens the item.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.GiftBoxItem;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

public class MarathonBuffDialog
{
    private Dialog dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
    private TextView timerText;
    /**
     * Created only while the buff is active; stopTimer shuts it down and sets it to null.
     */
    private ScheduledThreadPoolExecutor timer;

    private static boolean showing = false;

    private MarathonBuffDialog(final GiftBoxItem item, Boolean showFirstButton)
    {
        dialog.setContentView(R.layout.marathon_buff_view);

        TextView buffText = (TextView) dialog.findViewById(R.id.buff_text);
        timerText = (TextView) dialog.findViewById(R.id.timer);
        ImageView image = (ImageView) dialog.findViewById(R.id.box_image);
        image.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("gift_box.png"));

        Button closeBut = (Button) dialog.findViewById(R.id.closeButton);
        closeBut.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                close();
            }
        });


        String energyStr;
        // Read once at construction; the text keys below and the first button's click both use
        // this value.
        final boolean active = ServiceLocator.getUserProfile().getBuffs().isBuffActive(item.getBuffName());
        TextView mainBut = (TextView) dialog.findViewById(R.id.button1_text);
        final int energy = ServiceLocator.getGameController().getEnergy();
        if(!active)
        {
            // The key is built from the buff name and current energy: a buff "boost" at energy 3
            // reads boost_3_desc, or boost_3_active_desc when active.
            energyStr = IslandGameController.getLocalizedString(item.getBuffName() + "_" + energy + "_desc");
            mainBut.setText(IslandGameController.getLocalizedStringById(R.string.buttonAcceptText));
        }
        else
        {
            energyStr = IslandGameController.getLocalizedString(item.getBuffName() + "_" + energy + "_active_desc");
            final RelativeLayout layout2 = (RelativeLayout) dialog.findViewById(R.id.buttonLayout2);
            // For an active buff the second button row is hidden and the main button reads OK
            // instead of Accept.
            layout2.setVisibility(View.GONE);
            mainBut.setText(IslandGameController.getLocalizedStringById(R.string.buttonOkText));
        }
        buffText.setText(energyStr);

        if(active)
        {
            // Обновляем таймер
            int timeLeft = CommonUtils.toInt(ServiceLocator
                .getUserProfile().getBuffs().getBuffEndTime(item.getBuffName())
                - System.currentTimeMillis() / 1000L);
            // Remaining seconds are the buff end time minus current epoch seconds: end 1000 and
            // now 940 show 60. This fills the text once before the first tick.
            timerText.setText(IslandUtils.formatDuration(timeLeft));
            timer = new ScheduledThreadPoolExecutor(1);
            // The executor thread only posts; the recompute, text update and close at zero run in
            // the posted Runnable, first after one second and then every second.
            timer.scheduleAtFixedRate(new Runnable()
            {
                @Override
                public void run()
                {
                    c.h().f().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            int timeLeft = CommonUtils.toInt(ServiceLocator
                                .getUserProfile().getBuffs().getBuffEndTime(item.getBuffName())
                                - System.currentTimeMillis() / 1000L);
                            timerText.setText(IslandUtils.formatDuration(timeLeft));
                            // At zero or below the dialog closes, and the dismiss listener stops
                            // this timer.
                            if(timeLeft <= 0)
                                close();
                        }
                    });
                }
            }, 1000, 1000, TimeUnit.MILLISECONDS);
        }
        else
        {
            // Inactive buff: the full duration from getBuffDuration is shown once, with no timer.
            int timeLeft = CommonUtils.toInt(ServiceLocator.getUserProfile()
                .getBuffs().getBuffDuration(item.getBuffName()));
            timerText.setText(IslandUtils.formatDuration(timeLeft));
        }

        Button button = (Button) dialog.findViewById(R.id.btn_first);
        // Only the row is hidden; the button's listener is still attached below.
        if(!showFirstButton)
        {
            dialog.findViewById(R.id.buttonLayout1).setVisibility(View.GONE);
        }

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // First dismisses whatever dialog DialogHolder currently returns, if any.
                if(DialogHolder.getCurrentDialog() != null)
                    DialogHolder.getCurrentDialog().dismiss();

                // The item is opened only when its buff was not active at construction; either way
                // the dialog closes.
                if(!active)
                    item.open();

                close();
            }
        });

        button = (Button) dialog.findViewById(R.id.btn_second);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                close();
            }
        });

        // Every close path ends here; it reverses the two calls made in show(), clears showing and
        // stops the timer.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                showing = false;
                stopTimer();
                d.b().a(true);
                c.h().s();
            }
        });

        dialog.show();
    }

    public static void show(final GiftBoxItem item, boolean showFirstButton)
    {
        // showing is set before posting, so calls made while a dialog is pending or open do
        // nothing, including the d.b() and c.h() calls.
        if(!showing)
        {
            showing = true;
            d.b().a(false);
            c.h().r();

            c.h().f().post(new Runnable()
            {
                public void run()
                {
                    new MarathonBuffDialog(item, showFirstButton);
                }
            });
        }
    }

    private void close()
    {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }

    /**
     * The null check makes repeat calls do nothing.
     */
    private void stopTimer()
    {
        if(timer != null)
        {
            timer.shutdownNow();
            timer = null;
        }
    }
}
