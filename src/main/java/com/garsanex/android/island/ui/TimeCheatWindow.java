/*
 * Shows a single dialog that changes how fast the shared TimeSource runs and pushes its base value
 * forward. show() uses a static flag so only one window is built, and posts construction to the
 * OpenGL view; the constructor then hands off to createDialog(), and both create overrides build
 * the same layout. Speed buttons set a multiplier on TimeSource and record their own id in a
 * static field, so the next dialog checks the same button. Skip buttons read the base value and
 * write it back larger. Any dismiss clears the flag so show() works again.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.R;

import org.cocos2d.nodes.CCDirector;

public class TimeCheatWindow extends WindowDialog {

    /**
     * Id of the radio button checked when the dialog is built. It is static, so the last choice
     * survives closing and reopening. It is never read back from TimeSource, so it reflects only
     * clicks made in this dialog, starting from x1.
     */
    public static int selected_id = R.id.x1;

    /**
     * Returns at once while a window is open or being built. The flag is set before posting, so a
     * second call made before the runnable has run is also ignored.
     */
    public static void show(){
        if(showed)return;
        showed = true;

        // View.post queues the runnable on the UI thread's looper, so the window is built later on
        // that thread, not inside this call.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new TimeCheatWindow();
            }
        });
    }

    /**
     * Guard shared by show(), initDialogFail and the dismiss listener. It is true from the start
     * of show() until the dialog is dismissed or creation fails.
     */
    private static boolean showed=false;
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed=false;
    }

    @Override
    public void createPortraitDialog() {
        createLandScapeDialog();
    }
    @Override
    public void createLandScapeDialog() {
        // The content view must be set before the findViewById lookups below, since they search
        // this layout.
        dialog().setContentView(R.layout.time_cheat_window_view);
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Resetting the guard here covers both close buttons and any other way the dialog
                // is dismissed.
                showed=false;
                discard();
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        RadioGroup g = (RadioGroup)dialog().findViewById(R.id.tabs);
        // Checking the remembered id only updates the group's display. The buttons' click
        // listeners do not fire, so the multiplier is not applied again.
        g.check(selected_id);

        RadioButton x0 = (RadioButton)dialog().findViewById(R.id.x0);
        x0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each speed button follows the same pattern: it sets the TimeSource multiplier
                // and stores its own id for the next opening. The factors run 0, 1, 2, 4, 10, 20,
                // 100, 1000 and 10000.
                TimeSource.instance().setSpeedMult(0.0f);
                selected_id = R.id.x0;
            }
        });

        RadioButton x1 = (RadioButton)dialog().findViewById(R.id.x1);
        x1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeSource.instance().setSpeedMult(1.0f);
                selected_id = R.id.x1;
            }
        });

        RadioButton x2 = (RadioButton)dialog().findViewById(R.id.x2);
        x2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeSource.instance().setSpeedMult(2.0f);
                selected_id = R.id.x2;
            }
        });

        RadioButton x4 = (RadioButton)dialog().findViewById(R.id.x4);
        x4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeSource.instance().setSpeedMult(4.0f);
                selected_id = R.id.x4;
            }
        });

        RadioButton x10 = (RadioButton)dialog().findViewById(R.id.x10);
        x10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeSource.instance().setSpeedMult(10.0f);
                selected_id = R.id.x10;
            }
        });

        RadioButton x20 = (RadioButton)dialog().findViewById(R.id.x20);
        x20.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeSource.instance().setSpeedMult(20.0f);
                selected_id = R.id.x20;
            }
        });

        RadioButton x100 = (RadioButton)dialog().findViewById(R.id.x100);
        x100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeSource.instance().setSpeedMult(100.0f);
                selected_id = R.id.x100;
            }
        });

        RadioButton x1000 = (RadioButton)dialog().findViewById(R.id.x1000);
        x1000.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeSource.instance().setSpeedMult(1000.0f);
                selected_id = R.id.x1000;
            }
        });

        RadioButton x10000 = (RadioButton)dialog().findViewById(R.id.x10000);
        x10000.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeSource.instance().setSpeedMult(10000.0f);
                selected_id = R.id.x10000;
            }
        });

        Button _5m = (Button)dialog().findViewById(R.id.but_5m);
        _5m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds 300 (5 * 60) to the current base value. The other skip buttons do the same
                // read-add-write with 600, 900, 3600, 43200 (12 * 60 * 60) and 86400 (24 * 60 *
                // 60). Repeated clicks add up: two clicks here add 600 in total.
                TimeSource.instance().setBaseValue(TimeSource.instance().getBaseValue() + 5.0d * 60.0d);
            }
        });

        Button _10m = (Button)dialog().findViewById(R.id.but_10m);
        _10m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeSource.instance().setBaseValue(TimeSource.instance().getBaseValue() + 10.0d * 60.0d);
            }
        });

        Button _15m = (Button)dialog().findViewById(R.id.but_15m);
        _15m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeSource.instance().setBaseValue(TimeSource.instance().getBaseValue() + 15.0d * 60.0d);
            }
        });

        Button _60m = (Button)dialog().findViewById(R.id.but_60m);
        _60m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeSource.instance().setBaseValue(TimeSource.instance().getBaseValue() + 60.0d * 60.0d);
            }
        });

        Button _12h = (Button)dialog().findViewById(R.id.but_12h);
        _12h.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeSource.instance().setBaseValue(TimeSource.instance().getBaseValue() + 12.0d * 60.0d * 60.0d);
            }
        });

        Button _24h = (Button)dialog().findViewById(R.id.but_24h);
        _24h.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeSource.instance().setBaseValue(TimeSource.instance().getBaseValue() + 24.0d * 60.0d * 60.0d);
            }
        });

        Button close_but = (Button)dialog().findViewById(R.id.close_but);
        // Both close buttons only dismiss the dialog, which runs the dismiss listener above and so
        // clears the guard and calls discard().
        close_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog().dismiss();
            }
        });

        Button but_close = (Button)dialog().findViewById(R.id.but_close);
        but_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog().dismiss();
            }
        });
        // The dialog is shown only after every listener is attached, so appear() in the show
        // listener runs on a fully wired window.
        dialog().show();
    }

    @Override
    public boolean canPortrait() {
        // Portrait is allowed, though createPortraitDialog just builds the landscape layout.
        return true;
    }

    /**
     * Private, so windows come only through show() and its single-instance guard.
     */
    private TimeCheatWindow(){
        createDialog();
    }
}
