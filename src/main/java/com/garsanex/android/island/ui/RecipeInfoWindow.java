/*
 * Shows a dialog describing one recipe resource: its display name, description, large icon and how
 * many the player owns. `show()` sets a static guard and posts construction to the OpenGL view's
 * queue. The constructor packs the arguments into `Params` before calling `createDialog()`, so the
 * layout-building override can read them later. The guard is cleared when the dialog is dismissed
 * or initialisation fails. The first button dismisses the dialog and runs the optional delegate at
 * most once, and a locked recipe shows an extra notice.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.nodes.CCDirector;

public class RecipeInfoWindow extends WindowDialog {

    private Params mParams;
    /**
     * Static guard shared by every instance. It is true from a `show()` call until dismissal or
     * init failure, so repeated `show()` calls in that window are ignored.
     */
    static private boolean showed = false;

    public static void show(
            final String recipeName,
            final boolean isUnlocked,
            final WindowUtils.CallbackDelegate delegate
    ){
        // The check and set happen on the caller's thread before posting, so a second call made
        // before the posted runnable runs is also dropped.
        if (showed)
            return;
        showed = true;
        // Construction is deferred with `post`, so the dialog is built later on the view's queue,
        // not inside this call.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new RecipeInfoWindow(recipeName, isUnlocked, delegate);
            }
        });
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        // Without this reset a failed init would leave the guard set and block every later
        // `show()`.
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        String recipeName = mParams.recipeName;
        boolean isUnlocked = mParams.isUnlocked;
        final WindowUtils.CallbackDelegate delegate = mParams.delegate;

        dialog().setContentView(R.layout.recipe_info_view);
        final ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();

        // Every button in this dialog closes it through `dismiss()`, so each of them reaches this
        // reset of the guard and the `discard()` call.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                showed = false;
                discard();
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                appear();
            }
        });

        final View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog().dismiss();
            }
        };

        TextView bottomText = (TextView)dialog().findViewById(R.id.bottomText);
        // The owned count is appended after a single space to the localized prefix, e.g. prefix
        // plus " 3" when three are owned.
        String youHaveText = Game.getStringById(R.string.youHaveTextText) + " " + ServiceLocator.getProfileState().getResourceManager().getRecipeCount(recipeName);
        if (youHaveText != null){
            bottomText.setVisibility(View.VISIBLE);
            bottomText.setText(youHaveText);
        }
        else
            bottomText.setVisibility(View.GONE);

        Button button = (Button) dialog().findViewById(R.id.but_close);
        button.setOnClickListener(closeListener);



        String name = resourceManager.resourceName(recipeName);
        String infoText;
        // When the resource has no description, the body falls back to the display name, so the
        // body repeats the title.
        if (resourceManager.resourceHasDescription(recipeName))
        {
            infoText = resourceManager.getResourceDescription(recipeName);
        }
        else
        {
            infoText = resourceManager.resourceName(recipeName);
        }

        final TextView infoTextView = (TextView) dialog().findViewById(R.id.info_text);
        TextView nameTextView = (TextView) dialog().findViewById(R.id.title);
        nameTextView.setText(name);

        // Text is parsed as HTML only when it contains a bold tag. Newlines are first turned into
        // `<br/>` because `Html.fromHtml` treats raw newlines as plain whitespace.
        if (infoText.contains("<b>"))  {
            infoTextView.setText(Html.fromHtml(infoText.replaceAll("\n","<br/>")));
        } else {
            infoTextView.setText(infoText);
        }

        Button buttonExit = (Button) dialog().findViewById(R.id.but_second);
        buttonExit.setOnClickListener(closeListener);

        Button buttonBuy = (Button) dialog().findViewById(R.id.but_first);
        buttonBuy.setOnClickListener(new View.OnClickListener() {
            // Per-listener flag: the delegate runs at most once even if the button is tapped again
            // before the dismissal takes effect.
            boolean flag = false;

            @Override
            public void onClick(View view) {
                if (flag)
                    return;
                flag = true;
                // Dismissal is requested before the delegate runs, so the delegate is called with
                // this window already closing.
                dialog().dismiss();
                if (delegate != null)
                    delegate.call();
            }
        });

        ImageView icon = (ImageView) dialog().findViewById(R.id.imageView1);
        String iconName = resourceManager.resourceIconLarge(recipeName);

        // The icon path is "icons/" plus the large-icon name. If the service returns null, the
        // layout's own image is left in place.
        Bitmap bitmap = ServiceLocator.getContentService().getImage("icons/" + iconName);
        if (bitmap != null)
            icon.setImageBitmap(bitmap);

        // Unlocked: the second button row is hidden and the first button reads the craft label
        // when a delegate exists, otherwise OK. Locked: `attention_text` is formatted with the
        // study-recipe text and shown as HTML.
        if (isUnlocked){
            RelativeLayout layout = (RelativeLayout)dialog().findViewById(R.id.button2_layout);
            layout.setVisibility(View.GONE);

            TextView buttonTitle = (TextView)dialog().findViewById(R.id.textView6);
            if (delegate != null)
                buttonTitle.setText(Game.getStringById(R.string.toCraftBuildingText));
            else
                buttonTitle.setText(Game.getStringById(R.string.buttonOkText));
        }
        else{
            TextView text = (TextView)dialog().findViewById(R.id.additional_text);
            text.setText(Html.fromHtml(String.format(Game.getStringById(R.string.attention_text),Game.getStringById(R.string.study_recipe_text))));
            text.setVisibility(View.VISIBLE);
        }

        // Shown last, after every view and listener is set, so `appear()` in the show listener
        // runs on a complete layout.
        dialog().show();
    }

    /**
     * Private: within this class only `show()` constructs instances, so creation always passes
     * through the static guard.
     */
    private RecipeInfoWindow(String recipeName, boolean isUnlocked, WindowUtils.CallbackDelegate delegate){
        mParams = new Params(recipeName, isUnlocked, delegate);
        createDialog();
    }

    /**
     * Holds the `show()` arguments because `createDialog()` runs from the constructor, before any
     * other field could be set.
     */
    private class Params
    {
        public String recipeName;
        public boolean isUnlocked;
        public WindowUtils.CallbackDelegate delegate;

        public Params(String recipeName, boolean isUnlocked, WindowUtils.CallbackDelegate delegate) {
            this.recipeName = recipeName;
            this.isUnlocked = isUnlocked;
            this.delegate = delegate;
        }
    }
}
