/*
 * Shows modal alert dialogs over the cocos2d game view, each with a title, a message, up to two
 * labelled buttons, a close button, and an optional image and footer text. The static showAlert
 * and showWarning helpers post construction to the OpenGL view's UI thread. The constructor keeps
 * every argument in a Params record and calls createDialog; the orientation callbacks then pick a
 * landscape or portrait layout and run makeDialog to inflate and wire it. setImage and
 * setupButtons apply their effect at once and also remember it in mImage and mButtonColor, so each
 * later layout rebuild reapplies them. Button, close and cancel callbacks run only after the
 * dialog is dismissed, and only while the screen is landscape or the keep-port flag is set.
 */
package com.garsanex.android.island;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.WindowsManager;

import org.cocos2d.nodes.CCDirector;

public class AlertLayer extends WindowDialog {
    /**
     * Constructor arguments, read again on every makeDialog call so the layout can be rebuilt for
     * either orientation.
     */
    private Params mParams;
    /**
     * Last image set through setImage, or null. It is replayed after each layout rebuild because
     * setContentView discards earlier view changes.
     */
    private AlertImage mImage = null;
    /**
     * Last colours passed to setupButtons, or null; replayed the same way as mImage.
     */
    private AlertButton mButtonColor = null;
    /**
     * Layout resource inflated by makeDialog; the orientation callbacks switch it between the
     * landscape and portrait resources before rebuilding.
     */
    private int mLayout = R.layout.alert_view_new;

    /**
     * Two-button alert whose button backgrounds are then set from the given colours; listener2
     * also serves as the close and cancel callback.
     */
    public static void showAlert(final String title,
                                 final String message,
                                 final String button1Text,
                                 final OnClickListener listener1,
                                 final ButtonColor button1Color,
                                 final String button2Text,
                                 final OnClickListener listener2,
                                 final ButtonColor button2Color) {
        // View.post queues the work on the UI thread, so these helpers can be called from the
        // game's rendering thread; the new AlertLayer is built when the queued Runnable runs.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                // setupButtons runs on the finished instance after the constructor has built the
                // layout, and it records the colours so a rotation keeps them.
                new AlertLayer(title, message, button1Text, listener1, button2Text, listener2, listener2, false, null).setupButtons(button1Color, button2Color);
            }
        });
    }

    /**
     * Same as the overload above, with keepPortButton choosing whether the buttons stay visible
     * and active in portrait.
     */
    public static void showAlert(final String title,
                                 final String message,
                                 final String button1Text,
                                 final OnClickListener listener1,
                                 final ButtonColor button1Color,
                                 final String button2Text,
                                 final OnClickListener listener2,
                                 final ButtonColor button2Color,
                                 final boolean keepPortButton) {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new AlertLayer(title, message, button1Text, listener1, button2Text, listener2, listener2, false, null, keepPortButton).setupButtons(button1Color, button2Color);
            }
        });
    }


    /**
     * Two buttons with default backgrounds; listener2 doubles as the close and cancel callback,
     * and keepPortButton works as above.
     */
    public static void showAlert(final String title, final String message, final String button1Text, final OnClickListener listener1, final String button2Text, final OnClickListener listener2, final boolean keepPortButton) {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new AlertLayer(title, message, button1Text, listener1, button2Text, listener2, listener2, false, null, keepPortButton);
            }
        });
    }

    /**
     * Two-button alert using listener2 for the second button, the close button and a cancel; the
     * buttons are hidden in portrait.
     */
    public static void showAlert(final String title, final String message, final String button1Text, final OnClickListener listener1, final String button2Text, final OnClickListener listener2) {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new AlertLayer(title, message, button1Text, listener1, button2Text, listener2, listener2, false, null);
            }
        });
    }

    /**
     * The single text goes into the second button slot, so the first button's layout is hidden;
     * listener handles that button and listener2 handles close and cancel.
     */
    public static void showAlert(final String title, final String message, final String button1Text, final OnClickListener listener, final OnClickListener listener2) {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new AlertLayer(title, message, null, null, button1Text, listener, listener2, false, null);
            }
        });
    }

    /**
     * Single button in the second slot; the same listener fires for that button, for the close
     * button and for a cancel.
     */
    public static void showAlert(final String title, final String message, final String button1Text, OnClickListener listener) {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new AlertLayer(title, message, null, null, button1Text, listener, listener, false, null);
            }
        });
    }

    /**
     * Builds the same single-button alert as the overload above.
     */
    public static void showAlert(final String title, final String message, final String button1Text, OnClickListener listener, int waitTime) {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new AlertLayer(title, message, null, null, button1Text, listener, listener, false, null);
            }
        });
    }

    /**
     * The listener is attached to the first button only; the second button and the close button
     * just dismiss, because their listeners are null.
     */
    public static void showAlert(final String title, final String message, final String button1Text, String button2Text, OnClickListener listener) {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new AlertLayer(title, message, button1Text, listener, button2Text, null, null, false, null);
            }
        });
    }

    /**
     * listenerCancel handles the close button and a cancel, separately from the two button
     * listeners.
     */
    public static void showAlert(final String title, final String message, final String button1Text, final OnClickListener listener1, final String button2Text, final OnClickListener listener2, final OnClickListener listenerCancel) {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new AlertLayer(title, message, button1Text, listener1, button2Text, listener2, listenerCancel, false, null);
            }
        });
    }

    /**
     * With swapButtons true and both texts present, makeDialog swaps the two buttons' backgrounds
     * while their texts and listeners stay in place.
     */
    public static void showAlert(final String title, final String message, final String button1Text, final OnClickListener listener1, final String button2Text, final OnClickListener listener2, final OnClickListener listenerCancel, final boolean swapButtons) {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new AlertLayer(title, message, button1Text, listener1, button2Text, listener2, listenerCancel, swapButtons, null);
            }
        });
    }

    public void setImage(int drawableId, boolean isLayerBackground) {
        setImage(drawableId, null, false, isLayerBackground);
    }

    public void setImage(int drawableId) {
        setImage(drawableId, null, false, false);
    }

    /**
     * Bitmap overloads pass -1 as the resource id; the full setImage uses it only when the bitmap
     * is null, because a non-null bitmap takes precedence.
     */
    public void setImage(Bitmap bitmapId, boolean isLayerBackground) {
        setImage(-1, bitmapId, false, isLayerBackground);
    }

    public void setImage(Bitmap bitmapId) {
        setImage(-1, bitmapId, false, false);
    }

    public void setImage(int drawableId, Bitmap bitmapId, boolean centered) {
        setImage(drawableId, bitmapId, centered, false);
    }

    /**
     * Shows the image slot and fills it from the bitmap when one is given, otherwise from the
     * resource id. The arguments are stored first so createPortraitDialog and
     * createLandScapeDialog can call this again after rebuilding the views.
     */
    public void setImage(int drawableId, Bitmap bitmapId, boolean centered, boolean isLayerBackground) {
        // When WindowDialog's mInitFailed flag is set, this returns before any view lookup, so
        // nothing is recorded for later rebuilds either.
        if (mInitFailed)
            return;

        mImage = new AlertImage(drawableId, bitmapId, centered, isLayerBackground);

        ImageView imageView = (ImageView) mDialog.findViewById(R.id.imageView1);
        imageView.setVisibility(View.VISIBLE);

        if (bitmapId == null)
            imageView.setImageResource(drawableId);
        else
            imageView.setImageBitmap(bitmapId);

        // A layer-background image drops the view's padding so the picture reaches the edges of
        // its view.
        if (isLayerBackground)
            imageView.setPadding(0, 0, 0, 0);

        // Centered mode moves the message below the image and centres it horizontally instead of
        // placing it beside the image; addRule with anchor 0 clears the RIGHT_OF and
        // CENTER_VERTICAL rules.
        if (centered) {
            TextView infoText = (TextView) mDialog.findViewById(R.id.info_text);
            // The new params start from the current width and height; the rules added below decide
            // the placement.
            RelativeLayout.LayoutParams layoutParam1 = new RelativeLayout.LayoutParams(infoText.getLayoutParams());
            layoutParam1.addRule(RelativeLayout.RIGHT_OF, 0);
            layoutParam1.addRule(RelativeLayout.BELOW, R.id.imageView1);
            layoutParam1.addRule(RelativeLayout.CENTER_HORIZONTAL);
            infoText.setLayoutParams(layoutParam1);

            RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(imageView.getLayoutParams());
            layoutParam.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            imageView.setLayoutParams(layoutParam);
        }
    }

    /**
     * Single-OK alert with the warning title and no listener, so OK, close and cancel only dismiss
     * it.
     */
    public static void showWarning(String info)
    {
        AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText), info, Game.getStringById(R.string.buttonOkText), null);
    }

    public static void showWarning(int stringId)
    {
        showWarning(Game.getStringById(stringId));
    }

    /**
     * Records every argument in Params, then calls WindowDialog's createDialog; listener3 is the
     * close and cancel callback, and bottomText is an optional footer under the message.
     */
    public AlertLayer(final String title, final String message,
                          final String button1Text, final OnClickListener listener1,
                          final String button2Text, final OnClickListener listener2,
                          final OnClickListener listener3,
                          final boolean swapButtons, final String bottomText, final boolean keepPortButton)
    {
        super();
        mParams = new Params(title, message, button1Text, listener1,
                button2Text, listener2, listener3, swapButtons, bottomText, keepPortButton);
        createDialog();
    }

    /**
     * Same as above, with keepPortButton false.
     */
    public AlertLayer(final String title, final String message,
                      final String button1Text, final OnClickListener listener1,
                      final String button2Text, final OnClickListener listener2,
                      final OnClickListener listener3,
                      final boolean swapButtons, final String bottomText)
    {
        this(title, message, button1Text, listener1,
                button2Text, listener2, listener3, swapButtons, bottomText, false);

    }

    /**
     * Switches to the portrait layout and rebuilds the content, then reapplies any recorded image
     * and colours, which setContentView would otherwise lose.
     */
    @Override
    public void createPortraitDialog()
    {
        mLayout = R.layout.alert_view_new_port;
        makeDialog();
        if (mImage != null)
            setImage(mImage.imageId, mImage.bitmap, mImage.textBottom, mImage.fullImage);

        if (mButtonColor != null)
            setupButtons(mButtonColor.color1, mButtonColor.color2);
    }

    /**
     * Returning true marks this dialog as supporting a portrait layout.
     */
    @Override
    public boolean canPortrait() {
        return true;
    }

    /**
     * Landscape counterpart of createPortraitDialog, using the default layout resource.
     */
    @Override
    public void createLandScapeDialog() {
        mLayout = R.layout.alert_view_new;
        makeDialog();
        if (mImage != null)
            setImage(mImage.imageId, mImage.bitmap, mImage.textBottom, mImage.fullImage);

        if (mButtonColor != null)
            setupButtons(mButtonColor.color1, mButtonColor.color2);
    }

    /**
     * Inflates mLayout into mDialog, wires the title, texts, buttons and callbacks from mParams,
     * and shows the dialog if it is hidden. It reads only mParams, so every rebuild produces the
     * same content for the chosen layout.
     */
    private void makeDialog()
    {
        final String title = mParams.title;
        final String message = mParams.message;
        final String button1Text = mParams.text1;
        final OnClickListener listener1 = mParams.listener1;
        final String button2Text = mParams.text2;
        final OnClickListener listener2 = mParams.listener2;
        final OnClickListener listener3 = mParams.listener3;
        final boolean swapButtons = mParams.swapButtons;
        final String bottomText = mParams.bottomText;

        // Replaces any previous content, so every view looked up below is a fresh instance from
        // the current layout.
        mDialog.setContentView(mLayout);

        RelativeLayout mainLayout = (RelativeLayout) mDialog.findViewById(R.id.mainLayoutWithBg);

        Button button1 = (Button)mDialog.findViewById(R.id.but_first);

        RelativeLayout layout1 = (RelativeLayout)mDialog.findViewById(R.id.button1_layout);
        TextView textFirst = (TextView)mDialog.findViewById(R.id.textView6);

        Button button2 = (Button)mDialog.findViewById(R.id.but_second);

        RelativeLayout layout2 = (RelativeLayout)mDialog.findViewById(R.id.button2_layout);
        TextView textSecond = (TextView)mDialog.findViewById(R.id.TextView01);

        final boolean keepPort = mParams.keepPortButton;
        // Buttons are wired only in landscape or when keepPortButton is set. Otherwise the whole
        // button row is made INVISIBLE, which hides it but keeps its space in the layout.
        if(WindowsManager.orientation() == Configuration.ORIENTATION_LANDSCAPE || keepPort) {
            if (button1Text != null) {
                textFirst.setText(button1Text);
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoundSystem.playSound(R.raw.mouse_click);
                        mDialog.dismiss();
                        // Dismisses before calling back and checks the orientation again at click
                        // time, so a tap after rotating to portrait without keep-port only closes
                        // the dialog.
                        if (listener1 != null && (WindowsManager.orientation() == Configuration.ORIENTATION_LANDSCAPE || keepPort)) {
                            listener1.onClick();
                        }
                    }
                });
                // With both buttons present, swapping the backgrounds exchanges their look while
                // the texts and listeners stay where they are.
                if (button2Text != null && swapButtons) {
                    Drawable res1 = button1.getBackground();
                    Drawable res2 = button2.getBackground();
                    button1.setBackgroundDrawable(res2);
                    button2.setBackgroundDrawable(res1);
                }
            } else {
                // A null first text hides the first button's whole layout, leaving only the second
                // button.
                layout1.setVisibility(View.GONE);
            }

            if (button2Text != null) {
                textSecond.setText(button2Text);
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoundSystem.playSound(R.raw.mouse_click);
                        mDialog.dismiss();
                        if (listener2 != null && (WindowsManager.orientation() == Configuration.ORIENTATION_LANDSCAPE || keepPort)) {
                            listener2.onClick();
                        }
                    }
                });
            } else {
                layout2.setVisibility(View.GONE);
            }
        }else{
            if (mDialog != null) {
                mDialog.findViewById(R.id.buttonsLayout).setVisibility(View.INVISIBLE);
            }
        }

        // The close button is wired in every orientation, but its listener3 call follows the same
        // orientation rule as the other buttons.
        Button button3 = (Button)mDialog.findViewById(R.id.but_close);
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                mDialog.dismiss();
            if (listener3 != null && (WindowsManager.orientation() == Configuration.ORIENTATION_LANDSCAPE || keepPort)) {
                listener3.onClick();
            }
            }
        });

        TextView titleText = (TextView)mDialog.findViewById(R.id.title);
        TextView infoText = (TextView)mDialog.findViewById(R.id.info_text);

        titleText.setText(title);

        // Messages containing a bold tag are parsed as HTML, and newlines become <br/> because
        // HTML parsing treats a raw newline as plain whitespace. For example, "a\n<b>b</b>"
        // becomes "a<br/><b>b</b>" and keeps its two lines.
        if (message != null) {
            if(message.contains("<b>"))
            {
                String renText = message.replaceAll("\n", "<br/>");
                infoText.setText(Html.fromHtml(renText));
            }
            else infoText.setText(message);
        } else {
            // A null message removes the text view from the layout entirely.
            infoText.setVisibility(View.GONE);
        }

        TextView bottomTextView = (TextView)mDialog.findViewById(R.id.bottomText);

        // Footer text forces the message to at least two lines. When the message reports a single
        // line, a leading newline is added to the footer.
        if (bottomText != null) {
            infoText.setMinLines(2);
            bottomTextView.setVisibility(View.VISIBLE);
            String repText = bottomText;
            if (infoText.getLineCount() == 1) {
                repText = "\n" + repText;
            }
            bottomTextView.setText(repText);
        } else {
            bottomTextView.setVisibility(View.GONE);
        }

        // A cancel, such as the back key, dismisses the dialog, runs listener3 under the
        // orientation rule, then calls WindowDialog's discard.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                if (listener3 != null && (WindowsManager.orientation() == Configuration.ORIENTATION_LANDSCAPE || keepPort)) {
                    listener3.onClick();
                }
                discard();
            }
        });


        // A rebuild can reuse a dialog that is already showing, so show is called only when it is
        // hidden.
        if (!mDialog.isShowing())
            mDialog.show();
    }

    /**
     * Replaces the message with parsed HTML and makes its links tappable through
     * LinkMovementMethod. This is not recorded, so a later orientation rebuild shows the original
     * message again.
     */
    public void setHtmlMessage(String message)
    {
        if (mInitFailed)
            return;

        TextView infoText = (TextView)mDialog.findViewById(R.id.info_text);
        infoText.setMovementMethod(LinkMovementMethod.getInstance());
        infoText.setText(Html.fromHtml(message));
    }

    /**
     * Applies background colours to both buttons and records them so the orientation rebuilds
     * reapply them.
     */
    public void setupButtons(ButtonColor button1Color, ButtonColor button2Color)
    {
        if (mInitFailed)
            return;

        mButtonColor = new AlertButton(button1Color, button2Color);
        Button button1 = (Button)mDialog.findViewById(R.id.but_first);
        Button button2 = (Button)mDialog.findViewById(R.id.but_second);
        setButtonColor(button1, button1Color);
        setButtonColor(button2, button2Color);
    }

    private void setButtonColor(Button button, ButtonColor color)
    {
        // A null colour falls back to DEFAULT, so either argument of setupButtons may be null.
        if (color == null)
            color = ButtonColor.DEFAULT;
        int resId = color.getResId();
        button.setBackgroundResource(resId);
    }

    /**
     * Maps each colour to a background drawable resource; BROWN and DEFAULT use the same drawable.
     */
    public static enum ButtonColor {
        BROWN(R.drawable.button_brown),
        DEFAULT(R.drawable.button_brown),
        GREEN(R.drawable.trader_button_green_size),
        RED(R.drawable.button_red_inv);

        int getResId() {
            return _resId;
        }

        int _resId;

        ButtonColor(int resId)
        {
            _resId = resId;
        }
    }

    /**
     * Saved setImage arguments. textBottom holds the centered flag and fullImage the
     * isLayerBackground flag, and they are passed back in that order when replayed.
     */
    private class AlertImage
    {
        int imageId;
        Bitmap bitmap;
        boolean textBottom;
        boolean fullImage;

        public AlertImage(int imageId, Bitmap bitmap, boolean textBottom, boolean fullImage) {
            this.imageId = imageId;
            this.bitmap = bitmap;
            this.textBottom = textBottom;
            this.fullImage = fullImage;
        }
    }

    /**
     * Saved setupButtons arguments, null entries included; setButtonColor resolves the nulls on
     * each replay.
     */
    private class AlertButton
    {
        ButtonColor color1;
        ButtonColor color2;

        public AlertButton(ButtonColor color1, ButtonColor color2) {
            this.color1 = color1;
            this.color2 = color2;
        }
    }

    /**
     * Constructor arguments kept for makeDialog. text1 and text2 are the button labels, where null
     * hides that button, and listener3 is the close and cancel callback.
     */
    private class Params
    {
        String title = null;
        String message = null;

        String text1 = null;
        OnClickListener listener1 = null;
        String text2 = null;
        OnClickListener listener2 = null;
        OnClickListener listener3 = null;

        boolean swapButtons = false;
        String bottomText = null;
        boolean keepPortButton = false;

        public Params(String title, String message, String text1, OnClickListener listener1, String text2, OnClickListener listener2, OnClickListener listener3, boolean swapButtons, String bottomText, boolean keepPortButton) {
            this.title = title;
            this.message = message;
            this.text1 = text1;
            this.listener1 = listener1;
            this.text2 = text2;
            this.listener2 = listener2;
            this.listener3 = listener3;
            this.swapButtons = swapButtons;
            this.bottomText = bottomText;
            this.keepPortButton = keepPortButton;
        }
    }

    /**
     * Parameterless callback, run after a button, the close button or a cancel has dismissed the
     * alert.
     */
    public static interface OnClickListener
    {
        void onClick();
    }


    public interface AlertLayerListener {
        void onButton1();
        void onButton2();
        void onCloseButton();
    }

}
