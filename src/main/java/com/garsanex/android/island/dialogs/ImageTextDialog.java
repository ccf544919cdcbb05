/*
 * Builds a themed dialog with a title, an optional description, an optional image, up to two
 * labelled action buttons, a close button and an optional footer line. show defers construction to
 * a Runnable posted through c.h().f(), and the constructor fills the views and shows the dialog.
 * Each button plays a click sound, dismisses the dialog, then runs its own callback if one is
 * given. Pressing the close button and cancelling the dialog both run closeCallback.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;

import org.cocos2d.h.c;

public class ImageTextDialog {
    public interface ButtonCallback {
        public void onPressed();
    }

	/**
	 * Captured by the click listeners so each one can dismiss the same dialog.
	 */
	private Dialog dialog;

    public static void show(final String title, final String desc, 
            final String btnLeftText, final ButtonCallback btnLeftCallback,
            final String btnRightText, final ButtonCallback btnRightCallback,
            final ButtonCallback closeCallback, final String bottomText, 
            final Bitmap image) {
        c.h().f().post(new Runnable() {
            public void run() {
                new ImageTextDialog(title, desc, btnLeftText, btnLeftCallback,
                        btnRightText, btnRightCallback, closeCallback,
                        bottomText, image);
            }
        });
    }

	public ImageTextDialog(String title, String desc, 
            String btnLeftText, final ButtonCallback btnLeftCallback,
            String btnRightText, final ButtonCallback btnRightCallback,
            final ButtonCallback closeCallback, String bottomText, 
            Bitmap image) {

		dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.image_2text_view);

        Button butLeft = (Button) dialog.findViewById(R.id.but_first);
        RelativeLayout leftButtonLayout = (RelativeLayout) dialog.findViewById(R.id.button1_layout);
        TextView btnTxtLeftView = (TextView) dialog.findViewById(R.id.textView6);
        Button butRight = (Button) dialog.findViewById(R.id.but_second);
        RelativeLayout rightButtonLayout = (RelativeLayout) dialog.findViewById(R.id.button2_layout);
        TextView btnTxtRightView = (TextView) dialog.findViewById(R.id.TextView01);
        ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView1);
        Button butClose = (Button) dialog.findViewById(R.id.but_close);
        TextView titleView = (TextView) dialog.findViewById(R.id.title);
        TextView infoView = (TextView) dialog.findViewById(R.id.info_text);
        TextView sheepText = (TextView) dialog.findViewById(R.id.bottomText);

        if(image != null) {
            imageView.setImageBitmap(image);
        }

        // A null label hides the whole button layout, so that button's callback is never used.
        if(btnLeftText != null) {
            btnTxtLeftView.setText(btnLeftText);

            butLeft.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SoundManager.playEffect(R.raw.mouse_click);
                    // Dismiss happens before the callback, so a callback that opens another dialog
                    // does so after this one is gone; dismiss does not trigger the cancel
                    // listener, so closeCallback is not also run.
                    dialog.dismiss();

                    if (btnLeftCallback != null)
                        btnLeftCallback.onPressed();
                }
            });
        } else {
            leftButtonLayout.setVisibility(View.GONE);
        }

        if(btnRightText != null) {
            btnTxtRightView.setText(btnRightText);

            butRight.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SoundManager.playEffect(R.raw.mouse_click);
                    dialog.dismiss();                    
                    if (btnRightCallback != null)
                        btnRightCallback.onPressed();
                }
            });
        } else {
            rightButtonLayout.setVisibility(View.GONE);
        }

        butClose.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SoundManager.playEffect(R.raw.mouse_click);
                    dialog.dismiss();
                    if (closeCallback != null)
                        closeCallback.onPressed();
                }
            });
        
        titleView.setText(title);

        if(desc != null) {
            // Only a description containing a bold tag is treated as HTML; newlines are converted
            // to line-break tags because HTML rendering would collapse them. Other text is shown
            // literally.
            if(desc.contains("<b>")) {
                infoView.setText(Html.fromHtml(desc.replaceAll("\n", "<br/>")));
            } else {
                infoView.setText(desc);
            }
        } else {
            infoView.setVisibility(View.GONE);            
        }

        if (bottomText != null) {
            // With footer text, the description gets at least two lines, and when it reports
            // exactly one line the footer is given a leading newline.
            infoView.setMinLines(2);
            sheepText.setVisibility(View.VISIBLE);
            if(infoView.getLineCount() == 1 )
                bottomText = "\n"+bottomText;
            sheepText.setText(bottomText);        
        } else {
            sheepText.setVisibility(View.GONE);
        }

        // Cancellation, for example with the back key, goes through the same closeCallback as the
        // close button.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface d) {
                    d.dismiss();
                    if(closeCallback != null)
                        closeCallback.onPressed();
                }
            });

       dialog.show();
    }

 }
