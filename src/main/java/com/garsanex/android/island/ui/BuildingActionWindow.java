/*
 * Offers three paid ways to speed up a building's construction: instant finish, speedup 1 and
 * speedup 5. show blocks touches, pauses the director and posts construction to the UI thread,
 * ignoring calls while a window is open. createLandScapeDialog adds one row per option with ids 1
 * to 3 and a shared click handler that maps the id to the matching controller call. A SimpleTimer
 * started from the building's remaining time dismisses the dialog when it reports cancel.
 * Dismissal runs onDialogDismiss on the rendering thread, which removes the timer and discards the
 * window.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.Constants;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SimpleTimer;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class BuildingActionWindow extends WindowDialog
{
    private static boolean showed = false;
    private Params mParams;
    private SimpleTimer mTimer;

    /**
     * The flag is set before posting, so repeated taps made before the window is built are
     * ignored.
     */
    public static void show(final Building building)
    {
        if (showed)
            return;

        showed = true;
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            public void run()
            {
                new BuildingActionWindow(building);
            }
        });
    }

    private BuildingActionWindow(Building building)
    {
        mParams = new Params(building);
        createDialog();
    }

    /**
     * Inflates one action row and gives the row the id tag, which the shared click listener reads
     * back from the button's parent to tell the actions apart.
     */
    private void addView(LinearLayout linearLayout, int tag, int icon, int text, String price, int currencyIcon, View.OnClickListener listener)
    {
        LayoutInflater inflater = dialog().getLayoutInflater();
        RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.building_view_action, linearLayout, false);
        layout.setId(tag);

        Button image = (Button)layout.findViewById(R.id.actionImage);
        image.setBackgroundResource(icon);
        image.setOnClickListener(listener);

        TextView actionText = (TextView)layout.findViewById(R.id.actionText);
        actionText.setText(text);

        ImageView currencyImage = (ImageView)layout.findViewById(R.id.priceImage);
        // A currency icon of -1 means no icon, and the image is hidden.
        if(currencyIcon == -1)
        {
            currencyImage.setVisibility(View.GONE);
        }
        else
        {
            currencyImage.setVisibility(View.VISIBLE);
            currencyImage.setBackgroundResource(currencyIcon);
        }

        TextView priceText = (TextView)layout.findViewById(R.id.actionTextPrice);
        if(TextUtils.isEmpty(price))
        {
            priceText.setVisibility(View.GONE);
        }
        else
        {
            priceText.setVisibility(View.VISIBLE);
            priceText.setText(price);
        }

        // The bottom area's layout is changed only when both the icon and the price are hidden:
        // for example, currencyIcon -1 with an empty price gives the bottom a top margin of 2 and
        // resized layout params.
        if(currencyIcon == -1 && TextUtils.isEmpty(price))
        {
            RelativeLayout bottom = (RelativeLayout)layout.findViewById(R.id.bottomLayout);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)bottom.getLayoutParams();
            params.setMargins(0, (2),0,0);
            params.height = (int)(-2 * Constants.DENSITY);
            params.width = (int)(-2 * Constants.DENSITY);
            bottom.setLayoutParams(params);
        }

        linearLayout.addView(layout);
    }

    /**
     * The guard makes teardown run once even if dismissal is reported again; afterwards the flag
     * lets show open a new window.
     */
    private void onDialogDismiss()
    {
        if (!showed) {
            return;
        }

        showed = false;
        if(mTimer != null)
            mTimer.remove();

        discard();
    }

    public void createLandScapeDialog()
    {
        final Building building = mParams.building;
        dialog().setContentView(R.layout.building_actions);

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Teardown is queued onto the rendering thread, like the other game-side work in
                // this window.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
                {
                    public void run() {
                        onDialogDismiss();
                    }
                });
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener()
        {
            public void onShow(DialogInterface dialog)
            {
                appear();
            }
        });

        ((Button)dialog().findViewById(R.id.but_close)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);
                dialog().cancel();
            }
        });

        ((TextView)dialog().findViewById(R.id.title)).setText(Game.getStringById(R.string.speedupUpgrade));

        View.OnClickListener onclick = new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // A null building makes the click do nothing, with no sound and no dismissal.
                if(building == null)
                    return;

                SoundSystem.playSound(R.raw.mouse_click);

                // The action row's id (set in addView) tells which speedup was chosen
                int tag = ((View)view.getParent()).getId();
                switch (tag)
                {
                    // Ids 1 to 3 match the tags passed to addView below; any other id only plays
                    // the sound and dismisses.
                    case 1:
                        ServiceLocator.getMap().getController().speedupInstantBuilding(building);
                        break;
                    case 2:
                        ServiceLocator.getMap().getController().speedup1Building(building);
                        break;
                    case 3:
                        ServiceLocator.getMap().getController().speedup5Building(building);
                        break;
                }

                dialog().dismiss();
            }
        };

        LinearLayout lay = (LinearLayout)dialog().findViewById(R.id.actions_layout);
        // Costs are read once while the dialog is built; instant finish is priced with the piastre
        // icon and the two speedups with the dollar icon.
        addView(lay, 1, R.drawable.building_speed_total_btn, R.string.actionSpeedupInstantByHint, AndroidHelpers.formatNumberWithComas2(building.instantFinishCost()), R.drawable.piastr_small, onclick);
        addView(lay, 2, R.drawable.building_speed_25_btn, R.string.actionSpeedup1ByHint, AndroidHelpers.formatNumberWithComas2(building.speedup1Cost()), R.drawable.dollars_small, onclick);
        addView(lay, 3, R.drawable.building_speed_50_btn, R.string.actionSpeedup1ByHint, AndroidHelpers.formatNumberWithComas2(building.speedup5Cost()), R.drawable.dollars_small, onclick);

        // The timer starts from the building's remaining time, truncated to an int; each update
        // only logs the current remaining time and does not refresh the displayed prices.
        mTimer = new SimpleTimer(new Double(building.restTime()).intValue(), true, new SimpleTimer.TimerUpdateListener() {
            @Override
            public void onTimerUpdate() {
                Log.d("timer", String.format("%d", (int)building.restTime()));
            }

            @Override
            public void onCancel() {
                // Dismissal is posted to the UI thread, because the timer callback may arrive on
                // another thread.
                CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
                {
                    public void run()
                    {
                        dialog().dismiss();
                    }
                });
            }
        });
        dialog().show();

    }

    @Override
    public void initDialogFail()
    {
        // Clears the flag when the dialog cannot be built, so a later show call can open the
        // window.
        super.initDialogFail();
        showed = false;
    }

    private class Params
    {
        public Building building;
        public Params(Building building) {
            this.building = building;
        }
    }
}
