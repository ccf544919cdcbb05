/*
 * A WindowDialog that shows a title, an image and optional text with one action button. The
 * constructor stores its arguments in a Params holder and then calls createDialog.
 * createLandScapeDialog inflates alert_view_image and reads mParams. The second button row is
 * always hidden, and the first row appears only when text is given. Its button plays a click
 * sound, dismisses the dialog and then runs the listener if one was passed. The close button plays
 * the sound and dismisses the dialog. Cancelling only dismisses it.
 */
package com.garsanex.android.island;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.island.ui.WindowDialog;

public class AlertImageLayer extends WindowDialog {

    private Params mParams;

    public AlertImageLayer(String _title, int _image_id, String _text1, AlertLayer.OnClickListener _listener1) {
        // Assigned before createDialog, because createLandScapeDialog dereferences mParams without
        // a null check.
        mParams = new Params(_title, _image_id, _text1, _listener1);
        createDialog();
    }

    @Override
    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.alert_view_image);
        Button b1 = (Button)dialog().findViewById(R.id.but_first);
        RelativeLayout l1 = (RelativeLayout) dialog().findViewById(R.id.button1_layout);

        TextView tv = (TextView)dialog().findViewById(R.id.textView6);

        RelativeLayout l2 = (RelativeLayout) dialog().findViewById(R.id.button2_layout);
        // GONE removes the second row from the layout so it takes no space, leaving a single
        // action button.
        l2.setVisibility(View.GONE);


        // Null text hides the whole first row, leaving only the close button. An empty string
        // still shows the row.
        if (mParams.text1 != null) {
            tv.setText(mParams.text1);
            b1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundSystem.playSound(R.raw.mouse_click);
                    // The dialog is dismissed before the listener runs, and a null listener makes
                    // the button act like close.
                    WDDismissDialog();
                    if (mParams.listener1!=null)
                        mParams.listener1.onClick();
                }
            });

        }
        else {
            l1.setVisibility(View.GONE);
        }

        ImageView imv = (ImageView) dialog().findViewById(R.id.imageView1);
        imv.setImageResource(mParams.imageId);

        Button b = (Button)dialog().findViewById(R.id.but_close);
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                WDDismissDialog();
            }

        });

        TextView textView = (TextView) dialog().findViewById(R.id.title);
        textView.setText(mParams.title);


        dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling, for example with the back key, dismisses without the click sound or
                // the listener.
                dialog.dismiss();
            }
        });

        // Shown only after every view and listener is set up.
        WDShowDialog();
    }

    /**
     * An inner class that only bundles the constructor arguments. Its field initial values are
     * always overwritten by the constructor.
     */
    private class Params {
        public Params(String _title, int _image_id, String _text1,  AlertLayer.OnClickListener _listener1) {
            title = _title;
            imageId = _image_id;
            text1 = _text1;
            listener1 = _listener1;
        }

        String title = null;
        String text1 = null;
        int imageId = 0;
        AlertLayer.OnClickListener listener1 = null;
    }
}
