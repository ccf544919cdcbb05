/*
 * Shows a one-at-a-time reward dialog with an image, a message and up to two money amounts, and
 * queues any rewards that arrive while one is already open. showBonus either records the request
 * in the static queue or posts construction of a new window to the UI thread. The constructor
 * stores the values, and createLandScapeDialog reads them back to fill the layout. Closing the
 * dialog re-enables touch dispatch, clears the static flag and shows the next queued reward, so
 * queued rewards appear in arrival order.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.LinkedList;
import java.util.Queue;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class BonusesWindow extends WindowDialog
{
    public interface AwardsWindowDelegate
    {
        boolean onOk();
        boolean onCancel();
    }

    /**
     * True from the moment showBonus schedules a window until that window is dismissed, or until
     * building it fails; while true, new rewards are queued instead of shown.
     */
    private static boolean winShow = false;
    /**
     * FIFO of pending rewards; each entry is drained one per dismissal, so only one window exists
     * at a time.
     */
    private static Queue<State> winQueue = new LinkedList<State>();

    private AwardsWindowDelegate mDelegate;
    private Params mParams;

    /**
     * The flag is set before the post, not inside the Runnable, so a second call made before the
     * window is built is still queued rather than opening a second window.
     */
    public static void showBonus(final Object image, final String text, final int money1, final int money2)
    {
        if(winShow)
        {
            winQueue.add(new State(image, text, money1, money2));
        }
        else
        {
            winShow = true;
            CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
            {
                public void run()
                {
                   new BonusesWindow(image, text, money1, money2);
                }
            });
        }
    }

    /**
     * Clears the flag when the dialog cannot be built, so the next showBonus call opens a window
     * instead of queuing indefinitely.
     */
    @Override
    public void initDialogFail()
    {
        super.initDialogFail();
        winShow = false;
    }

    public void createLandScapeDialog()
    {
        String title = mParams.title;
        final Object image = mParams.image;
        final String text = mParams.text;
        final int money1 = mParams.money1;
        final int money2 = mParams.money2;
        RelativeLayout layout1;
        RelativeLayout layout2;
        TextView text1;
        TextView text2;

        dialog().setContentView(R.layout.show_bonus_view);

        ((TextView)dialog().findViewById(R.id.title_text)).setText(title);
        ImageView iv = (ImageView)dialog().findViewById(R.id.image);

        ((TextView)dialog().findViewById(R.id.text_info)).setText(text);

        // A String is treated as an image key resolved through the content service, and a Bitmap
        // is used as is; any other type leaves the layout's default image.
        if(image instanceof String)
            iv.setImageBitmap(ServiceLocator.getContentService().getImage((String)image));
        else if(image instanceof Bitmap)
        {
            try {
                iv.setImageBitmap((Bitmap)image);
            } catch (Exception e)
            {
            }
        }

        layout1 = (RelativeLayout)dialog().findViewById(R.id.layout_money1);
        text1 = (TextView)dialog().findViewById(R.id.text_money1);
        layout2 = (RelativeLayout)dialog().findViewById(R.id.layout_money2);
        text2 = (TextView)dialog().findViewById(R.id.text_money2);

        Button first = (Button)dialog().findViewById(R.id.but_first);

        first.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                actionClose();
            }
        });

        // Any non-zero first amount is shown, and negatives are drawn in red: for example, -50
        // shows "-50" in red, 50 shows "50" in the default color, and 0 hides the row.
        if(money1 != 0)
        {

            layout1.setVisibility(View.VISIBLE);
            text1.setText("" + String.valueOf(money1));
            if(money1 < 0)
                text1.setTextColor((Color.RED));
        }
        else
        {
            layout1.setVisibility(View.GONE);
        }
        // Unlike the first amount, the second is shown only when positive; for example, 0 or -5
        // both hide the row.
        if(money2 > 0)
        {
            layout2.setVisibility(View.VISIBLE);
            text2.setText("" + String.valueOf(money2));
        }
        else
        {
            layout2.setVisibility(View.GONE);
        }

        // This button cancels rather than dismisses, so the close goes through the cancel
        // listener, which plays the click sound on the rendering thread.
        Button but = (Button)dialog().findViewById(R.id.but_close);

        but.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                dialog().cancel();

            }
        });


        // winShow is cleared before polling so that the recursive showBonus call takes its
        // non-queuing branch and posts a new window for the next reward.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
                winShow = false;

                State state = winQueue.poll();
                if(state != null)
                    showBonus(state.image, state.text, state.money1, state.money2);

                discard();
            }
        });

        dialog().setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // actionClose is queued on the OpenGL view's rendering thread rather than run
                // inline here.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
                {
                    public void run()
                    {
                        actionClose();
                    }
                });

            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                appear();
            }
        });

        dialog().show();
    }

    /**
     * Uses the shared congratulations title; showBonus and queued rewards always come through this
     * constructor, so they always get this title.
     */
    public BonusesWindow(Object image, String text, int money1, int money2)
    {
        this(CCDirector.theApp.getString(R.string.gratsTitleText), image, text, money1, money2);
    }

    public BonusesWindow(String title, Object image, String text, int money1, int money2)
    {
        // The values are stored before createDialog because createLandScapeDialog reads every
        // value it shows from mParams.
        mParams = new Params(title, image, text, money1, money2);
        createDialog();
    }

    private void actionClose() {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    private class Params {
        String title;
        Object image;
        String text;
        int money1;
        int money2;

        public Params(String title, Object image, String text, int money1, int money2) {
            this.title = title;
            this.image = image;
            this.text = text;
            this.money1 = money1;
            this.money2 = money2;
        }
    }

    /**
     * Has no title field because queued rewards are replayed through showBonus, which always uses
     * the default title.
     */
    private static class State {
        String text;
        Object image;
        int money1;
        int money2;

        public State(Object image, String text, int money1, int money2) {
            this.text = text;
            this.image = image;
            this.money1 = money1;
            this.money2 = money2;
        }
    }
}
