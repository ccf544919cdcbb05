/*
 * Asks the player for an amount of Money1 to donate and passes it to an IdolWindow delegate. show
 * blocks re-entry, stops cocos touch dispatch, pauses the director and builds the window on the
 * OpenGL view's thread. The OK button accepts amounts from 10000 to 16000000 that do not exceed
 * the player's Money1 balance. Any other amount is corrected in the edit box and explained by an
 * error. Dismissing the window clears the guard and discards it.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class IdolAccurateWindow extends WindowDialog {
    /**
     * True from show until dismiss or a failed init, so only one window exists at a time.
     */
    private static boolean sShowed = false;
    private Params mParams;
    private IdolWindow.IdolWindowDelegate mDelegate;

    public static void show(final IdolWindow.IdolWindowDelegate delegate) {
        if(sShowed){
            return;
        }

        sShowed = true;
        // Touches to the game scene are stopped and the director is paused before the window is
        // built.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new IdolAccurateWindow(delegate);
            }
        });
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        // Clears the guard so show can be called again after a failed setup.
        sShowed = false;
    }

    @Override
    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.idol_accurate_donate);
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sShowed = false;
                discard();
            }
        });

        dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel goes through dismiss so the dismiss listener does the cleanup.
                dialog().dismiss();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        mDelegate = mParams.delegate;

        final EditText donateView = (EditText)dialog().findViewById(R.id.editText1);
        // The box starts at the minimum accepted amount.
        donateView.setText("10000");
        donateView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The first touch on an unfocused box clears it for typing. Returning false lets
                // the EditText handle the touch normally.
                if (!donateView.isFocused()){
                    donateView.setText("");
                }
                return false;
            }
        });

        Button btnOK = (Button)dialog().findViewById(R.id.btn_ok);
        Button btnClose = (Button)dialog().findViewById(R.id.but_close);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String donate_str = donateView.getText().toString();
                long donate;
                // An empty entry counts as 0 and therefore falls into the too-little branch.
                if (donate_str == null || donate_str.equals("")){
                    donate = 0;
                }else {
                    donate = AndroidHelpers.getLongValue(donate_str);
                }

                // Example: 5000 is replaced by 10000 and 20000000 by 16000000, each with an error.
                // The cursor is moved to the end of the corrected text.
                if (10000L > donate) {
                    donateView.setText("10000");
                    donateView.setError(Game.getStringById(R.string.accurate_donate_too_little));
                    donateView.setSelection(donateView.getText().length());
                } else if (16000000L < donate) {
                    donateView.setText("16000000");
                    donateView.setError(Game.getStringById(R.string.accurate_donate_too_much));
                    donateView.setSelection(donateView.getText().length());
                } else if ( ServiceLocator.getProfileState().getMoney1() < donate){
                    donateView.setText(""+ServiceLocator.getProfileState().getMoney1());
                    donateView.setError(Game.getStringById(R.string.accurate_donate_too_expensive));
                    donateView.setSelection(donateView.getText().length());
                } else {
                    // The delegate is called only for a valid amount, and then the window closes.
                    mDelegate.onDonale(donate);
                    dialog().dismiss();
                }
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog().dismiss();
            }
        });

        setupEditBox(donateView);
        dialog().show();
    }

    private void setupEditBox(EditText view) {
        return;
    }

    /**
     * Private so windows are created only through show. mParams is assigned before createDialog()
     * is called, and createLandScapeDialog reads the delegate from it.
     */
    private IdolAccurateWindow(IdolWindow.IdolWindowDelegate delegate) {
        mParams = new Params(delegate);
        createDialog();
    }

    private class Params{
        public IdolWindow.IdolWindowDelegate delegate;

        public Params(IdolWindow.IdolWindowDelegate delegate) {
            this.delegate = delegate;
        }
    }

}
