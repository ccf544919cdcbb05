/*
 * Shows a debug dialog that either adds a typed amount of a named resource to the player's profile
 * or, when given a battle delegate, hands a typed battle id to that delegate. A static flag blocks
 * a second window from the moment show is called until the dialog is dismissed or its creation
 * fails. The window itself is built later on the UI thread. The constructor stores the delegate in
 * Params before calling createDialog, and createLandScapeDialog reads it back from there to choose
 * the mode and wire the buttons.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garsanex.android.island.Cheats;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.nodes.CCDirector;

public class ResourceCheatWindow extends WindowDialog {
    /**
     * Guard shared by every instance: true from a successful show call until dismissal or a failed
     * init, so repeated show calls in that span return without doing anything.
     */
    private static boolean showed = false;

    private class Params {
        public Cheats.BattleDelegate delegate;

        public Params(Cheats.BattleDelegate delegate) {
            this.delegate = delegate;
        }
    }

    private Params mParams;

    /**
     * Opens the window in resource mode, with no battle delegate.
     */
    public static void showDialog() {
        show(null);
    }

    public static void show (final Cheats.BattleDelegate delegate) {
        if (showed)
            return;
        // Set before posting, so a second call that arrives before the Runnable runs is already
        // rejected.
        showed = true;
        // View.post queues the construction on the UI thread instead of running it on the caller's
        // thread.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new ResourceCheatWindow(delegate);
            }
        });
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        // Clear the guard so a later show call can try again.
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        final Cheats.BattleDelegate delegate = mParams.delegate;
        dialog().setContentView(R.layout.resource_cheat_window_view);

        final EditText resNameTextbox = (EditText) dialog().findViewById(R.id.editText1);
        final EditText countTextbox = (EditText) dialog().findViewById(R.id.editText2);
        TextView tv = (TextView)dialog().findViewById(R.id.textView1);
        TextView thirdText = (TextView)dialog().findViewById(R.id.textView2);
        // In battle mode only the count box is used, relabelled for the battle id; the name box
        // and its label are hidden but keep their space, since INVISIBLE does not remove them from
        // layout.
        if (delegate != null) {
            resNameTextbox.setVisibility(View.INVISIBLE);
            tv.setVisibility(View.INVISIBLE);
            thirdText.setText("enter battle id");
        }

        Button closeButton = (Button)dialog().findViewById(R.id.btn_close);

        closeButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                String s = resNameTextbox.getText().toString();
                // If the count text is not a number, parseInt throws, the trace is printed and cnt
                // stays 0; battle mode ignores cnt.
                int cnt = 0;
                try {
                    cnt = Integer.parseInt(countTextbox.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (delegate != null) {
                    // The battle id is the raw text of the count box, passed on without parsing.
                    String id = countTextbox.getText().toString();
                    delegate.onBattleId(id);
                }
                else {
                    ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();
                    // An unknown resource name adds nothing; for example a known name with count
                    // 50 adds 50 units.
                    if (rm.checkResource(s)) {
                        rm.addResource(s, cnt);
                    }
                }
            }
        });


        Button cancelButton = (Button)dialog().findViewById(R.id.but_cancel);
        cancelButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                dialog().dismiss();
            }
        });

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs for every dismissal, including Cancel, so the guard is always released
                // before the window is discarded.
                showed = false;
                discard();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });
        dialog().show();
    }

    private ResourceCheatWindow (Cheats.BattleDelegate delegate) {
        mParams = new Params(delegate);
        createDialog();
    }
}
