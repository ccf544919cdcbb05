/*
 * Shows a congratulations window with an image, a text and up to two signed amounts, one window at
 * a time. While one is open, further show() calls wait in a static FIFO queue instead of being
 * dropped. Dismissal clears the flag and pulls the next pending request, which goes back through
 * show() and so is built on a later post. Close, share and cancel all end in dismiss; the share
 * and cancel paths also play a click sound.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.LinkedList;
import java.util.Queue;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

public class ShowBonusDialog {
    private Dialog dialog = null;
    private static boolean isShowing = false;

    /**
     * Requests made while a window was open are kept here in arrival order, and one is taken per
     * dismissal.
     */
    private static Queue<PendingBonus> pendingQueue = new LinkedList<PendingBonus>();

    /**
     * Holds show()'s four arguments unchanged until the request is replayed.
     */
    private static class PendingBonus {
        public PendingBonus(Object image, String text, int m1, int m2)
        {
            this.text = text;
            this.image = image;
            this.m1 = m1;
            this.m2 = m2;
        }

        String text;
        Object image;
        int m1,m2;
    }

    public static void show(final Object image,final String text,final int m1, final int m2)
    {
        if (isShowing) {
            pendingQueue.add(new PendingBonus(image, text, m1, m2));
            return;
        }

        isShowing = true;

        c.h().f().post(new Runnable() {
            public void run() {
                new ShowBonusDialog(image,text,m1,m2);
            }
        });
    }

    public ShowBonusDialog(Object image,final String text,final int m1, final int m2) {
        // Uses the gratsTitleText string as the title.
        this(c.a.getString(R.string.gratsTitleText), image, text, m1, m2);
    }

    public ShowBonusDialog(String titleText, Object image,final String text,final int m1, final int m2)
    {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.show_bonus_view);

        TextView titleView = (TextView)dialog.findViewById(R.id.title_text);
        titleView.setText(titleText);
        ImageView imageView = (ImageView)dialog.findViewById(R.id.image);

        TextView textInfo = (TextView)dialog.findViewById(R.id.text_info);
        textInfo.setText(text);

        // A String is treated as an asset path, and a Bitmap is set directly; any other value,
        // null included, leaves the layout's image.
        if (image instanceof String)
        {
            imageView.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap((String)image));
        }
        else if (image instanceof Bitmap)
        {
            try {
                imageView.setImageBitmap((Bitmap)image);
            } catch (Exception e){}
        }

        RelativeLayout m1Layout = (RelativeLayout)dialog.findViewById(R.id.layout_money1);
        TextView m1Count = (TextView)dialog.findViewById(R.id.text_money1);

        RelativeLayout m2Layout = (RelativeLayout)dialog.findViewById(R.id.layout_money2);
        TextView m2Count = (TextView)dialog.findViewById(R.id.text_money2);

        Button shareButton = (Button)dialog.findViewById(R.id.but_first);
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                dismissDialog();
            }
        });

        // Any nonzero m1 is shown, and negatives are drawn opaque red, so m1 = -50 shows "-50" in
        // red. m2 is shown only when it is positive.
        if (m1 != 0) {
            m1Layout.setVisibility(View.VISIBLE);
            m1Count.setText("" + String.valueOf(m1));

            if (m1 < 0)
                m1Count.setTextColor(0xffff0000);
        }
        else
            m1Layout.setVisibility(View.GONE);

        if (m2 > 0) {
            m2Layout.setVisibility(View.VISIBLE);
            m2Count.setText("" + String.valueOf(m2));
        }
        else
            m2Layout.setVisibility(View.GONE);


        Button closeButton = (Button)dialog.findViewById(R.id.but_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // cancel rather than dismiss, so the close goes through the cancel listener and
                // plays the click.
                dialog.cancel();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                // The flag must be cleared before show() below; otherwise the polled request would
                // find isShowing true and be queued again.
                d.b().a(true);
                isShowing = false;
                PendingBonus bonus = pendingQueue.poll();
                if (bonus != null)
                    show(bonus.image, bonus.text, bonus.m1, bonus.m2);
            }
        });

        dialog.setOnCancelListener((new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface diall) {
                // dismissDialog is deferred through c.h().f().a instead of being run inside the
                // cancel callback.
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog();
                    }
                });
            }
        }));

        dialog.show();
    }

    private void dismissDialog() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }
}
