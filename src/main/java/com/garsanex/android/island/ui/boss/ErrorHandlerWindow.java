/*
 * Shows a server or game error message from the "msg" entry of a data map in a dialog, using a
 * portrait or landscape layout. show() ignores null data and stops touch dispatch. When a window
 * is already open, it still opens another one if the map has a "msg" key. Construction is posted
 * to the OpenGL view, and makeDialog either shows the text with OK and close buttons or, when the
 * message is missing or empty, releases the window without showing it. Release always clears the
 * static flag and calls discard on the GL thread through queueEvent.
 */
package com.garsanex.android.island.ui.boss;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.ui.WindowDialog;

import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class ErrorHandlerWindow extends WindowDialog{

    /**
     * The layout resource; the orientation callback that runs replaces the constructor's default.
     */
    int mLayout;
    private Params mParams;
    private static boolean showed;

    public static void show(final HashMap<String, Object> data) {
        if (data == null)
            return;

        // Data without "msg" is dropped while a window is open; data with "msg" opens a new window
        // anyway.
        if (showed && !data.containsKey("msg"))
            return;
        showed = true;

        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                new ErrorHandlerWindow(data);
            }
        };
        CCDirector.sharedDirector().getOpenGLView().post(r);
    }

    public ErrorHandlerWindow(HashMap<String, Object> data)
    {
        super();
        mLayout = R.layout.error_handler;
        mParams = new Params(data);
        createDialog();
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    /**
     * canPortrait returns true, so this class also provides the portrait layout.
     */
    @Override
    public void createPortraitDialog() {
        mLayout =  R.layout.error_handler_port;
        makeDialog();
    }

    @Override
    public void createLandScapeDialog() {
        mLayout = R.layout.error_handler;
        makeDialog();
    }

    private void makeDialog()
    {
        dialog().setContentView(mLayout);

        // String.valueOf turns a missing or null entry into the text "null", which the check below
        // treats as an empty message.
        String msg = String.valueOf(mParams.data.get("msg"));
        String ok = Game.getStringById(R.string.buttonOkText);

        TextView textView = (TextView) dialog().findViewById(R.id.mainText);
        TextView green = (TextView) dialog().findViewById(R.id.buttonGreenText);
        Button button1 = (Button) dialog().findViewById(R.id.but_first);
        Button button = (Button) dialog().findViewById(R.id.closeButton);


        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {

            public void onDismiss(DialogInterface dialog) {
                // The flag reset and discard run on the GL thread through queueEvent, not on the
                // UI thread that fires the listener.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        showed = false;
                        discard();
                    }
                });
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });
        // nothing to show without a message
        if (msg != null && (msg.equals("null") || msg.equals("")))
        {
            // A dialog that was never shown fires no dismiss listener, so the flag is reset and
            // the window discarded here, as the dismiss listener would.
            CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                @Override
                public void run() {
                    showed = false;
                    discard();
                }
            });
            return;
        }

        // The close button and the green OK button do the same thing: they dismiss the dialog, and
        // the dismiss listener handles the cleanup.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                dialog().dismiss();
            }
        });

        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                dialog().dismiss();
            }
        });

        // Set only when there is a message to show, just before the dialog appears.
        textView.setText(msg);
        green.setText(ok);

        dialog().show();
    }

    @Override
    public boolean canPortrait(){
        return true;
    }

    /**
     * Holds the data map from the constructor until makeDialog reads "msg" from it.
     */
    private class Params
    {
        public HashMap<String, Object> data;

        public Params(HashMap<String, Object> data)
        {
            this.data = data;
        }
    }
}
