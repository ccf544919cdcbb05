/*
 * Shows a modal panel with three speedup choices for one building, each row giving a price, and
 * applies the chosen speedup through the level manager. The static show method blocks a second
 * panel while one is open, makes the paired d and c calls, and posts construction of the dialog;
 * release makes the opposite calls and clears the flag when the dialog is dismissed. Every action
 * row shares one click listener, which tells the actions apart by the id given to the row. A
 * countdown built from the building's remaining time dismisses the panel when it finishes.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.CountdownTimer;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ScreenConstants;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

public class BuildingActionsDialog
{
    /**
     * Shared by every instance, so at most one panel opens at a time; it is cleared only in
     * release, after a dismiss.
     */
    private static boolean isShowing=false;
    private Dialog dialog;
    private CountdownTimer speedupTimer;

    public static void show(final Building building)
    {
        // A repeated call while a panel is open or still being posted does nothing.
        if(!isShowing)
        {
            // Set before the post, so a second call that arrives before the posted Runnable runs
            // is also rejected.
            isShowing=true;
            d.b().a(false);
            c.h().r();
            c.h().f().post(new Runnable() {
                @Override
                public void run()
                {
                    // The constructor builds and shows the dialog itself, so the instance needs no
                    // reference.
                    new BuildingActionsDialog(building);
                }
            });
        }
    }

    private BuildingActionsDialog(final Building building)
    {
        dialog=new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.building_actions);
        // Every way of closing, whether the close button, an action row or the timer, ends here,
        // so release runs once per panel.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                c.h().f().a(new Runnable() {
                    public void run()
                    {
                        release();
                    }
                });
            }
        });

        Button closeButton = (Button)dialog.findViewById(R.id.but_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                SoundManager.playEffect(R.raw.mouse_click);
                // Dialog.cancel also dismisses, so the dismiss listener still runs and releases
                // the panel.
                dialog.cancel();
            }
        });

        TextView titleView=(TextView)dialog.findViewById(R.id.title);
        titleView.setText(IslandGameController.getLocalizedStringById(R.string.speedupUpgrade));

        // The action is picked by the id of the cell that holds the pressed button
        View.OnClickListener buttonActionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(building!=null)
                {
                    SoundManager.playEffect(R.raw.mouse_click);
                    View parent = (View)v.getParent();
                    // Each button sits inside a row whose id addActionView set to 1, 2 or 3; any
                    // other parent id applies no speedup but still closes the panel.
                    switch(parent.getId())
                    {
                        case 1:
                            ServiceLocator.getMapController().getLevelManager().speedupInstant(building);
                            break;
                        case 2:
                            ServiceLocator.getMapController().getLevelManager().speedupQuarter(building);
                            break;
                        case 3:
                            ServiceLocator.getMapController().getLevelManager().speedupHalf(building);
                            break;
                    }
                    // The panel closes after every handled click, which also releases the guard
                    // flag through the dismiss listener.
                    dialog.dismiss();
                }
            }
        };

        LinearLayout actionsLayout = (LinearLayout)dialog.findViewById(R.id.actions_layout);

        // Row ids 1, 2 and 3 match the cases in the click listener. The numbers are formatted as
        // whole numbers, with casts to long, before display.
        addActionView(actionsLayout, 1, R.drawable.building_speed_total_btn, R.string.actionSpeedupInstantByHint, CommonUtils.formatNumberWithSpaces((long) building.getSpeedTier()), R.drawable.piastr_small, buttonActionListener);
        addActionView(actionsLayout, 2, R.drawable.building_speed_25_btn, R.string.actionSpeedup1ByHint, CommonUtils.formatNumberWithSpaces((long) building.getSpeedupCost()), R.drawable.dollars_small, buttonActionListener);
        addActionView(actionsLayout, 3, R.drawable.building_speed_50_btn, R.string.actionSpeedup1ByHint, CommonUtils.formatNumberWithSpaces((long) building.getRepairSpeedupCost()), R.drawable.dollars_small, buttonActionListener);

        // Remaining time is cut to whole units by intValue, so 12.9 becomes 12. onFinish posts the
        // dismiss rather than calling it directly from the timer callback.
        speedupTimer = new CountdownTimer(new Double(building.getRemainingTime()).intValue(), true, new CountdownTimer.Listener() {
            @Override
            public void onTick()
            {
                Log.d("timer", String.format("%d", (int) building.getRemainingTime()));
            }

            @Override
            public void onFinish() {
                c.h().f().post(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Inflates one action row, tags it with actionTag for the shared listener, and appends it to
     * layout. A priceIcon of -1 hides the price image and an empty or null mainPrice hides the
     * price text.
     */
    private void addActionView(LinearLayout layout, int actionTag, int buttonIcon, int actionText, String mainPrice, int priceIcon, View.OnClickListener listener)
    {
        RelativeLayout actionLayout = (RelativeLayout)dialog.getLayoutInflater().inflate(R.layout.building_view_action, layout, false);
        actionLayout.setId(actionTag);

        ((Button) actionLayout.findViewById(R.id.actionImage)).setBackgroundResource(buttonIcon);
        ((Button)actionLayout.findViewById(R.id.actionImage)).setOnClickListener(listener);
        TextView actionTextView=((TextView)actionLayout.findViewById(R.id.actionText));
        actionTextView.setText(actionText);

        ImageView priceImageView=((ImageView)actionLayout.findViewById(R.id.priceImage));
        if(priceIcon==-1)
        {
            priceImageView.setVisibility(View.GONE);
        }
        else
        {
            priceImageView.setVisibility(View.VISIBLE);
            priceImageView.setBackgroundResource(priceIcon);
        }

        TextView priceTextView=((TextView)actionLayout.findViewById(R.id.actionTextPrice));
        if(TextUtils.isEmpty(mainPrice))
        {
            priceTextView.setVisibility(View.GONE);
        }
        else
        {
            priceTextView.setVisibility(View.VISIBLE);
            priceTextView.setText(mainPrice);
        }

        // With neither price icon nor price text, the bottom block gets a top margin of 2 and a
        // size of DENSITY times -2, cut to int.
        if(priceIcon==-1 && TextUtils.isEmpty(mainPrice))
        {
            RelativeLayout bottomLayout =(RelativeLayout)actionLayout.findViewById(R.id.bottomLayout);
            RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams)bottomLayout.getLayoutParams();
            layoutParams.setMargins(0, 2, 0, 0);
            layoutParams.height=(int)(ScreenConstants.DENSITY*(-2));
            layoutParams.width=(int)(ScreenConstants.DENSITY*(-2));
            bottomLayout.setLayoutParams(layoutParams);
        }

        layout.addView(actionLayout);
    }

    /**
     * Runs only while the flag is set, so a second dismiss callback changes nothing. It stops the
     * timer and makes the calls that reverse the ones made in show.
     */
    private void release()
    {
        if(isShowing)
        {
            isShowing=false;
            if(speedupTimer!=null)
                speedupTimer.finish();
            d.b().a(true);
            c.h().s();
        }
    }
}
