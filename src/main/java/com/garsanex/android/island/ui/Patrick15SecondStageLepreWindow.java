/*
 * Runs a guessing dialog in which one entry of the stage description's "guessedResources" list is
 * picked at random as the answer, and the player reads hints taken from the other resources' hint
 * lists. Any hint that also appears in the answer's own list is skipped. Hints beyond the
 * "freeHints" allowance cost "hintEnergy" energy. Tapping a resource the player lacks opens a
 * purchase slider and rebuilds the row list. Tapping one in stock asks for confirmation, spends
 * one unit and records whether it was the answer. On dismiss the delegate gets exactly one
 * callback, and the static showed flag is cleared so show can open a new window.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.cocos2d.nodes.CCDirector;

public class Patrick15SecondStageLepreWindow extends WindowDialog {
    /**
     * On a dismissal, onSuccess or onFail runs after a confirmed pick, and onDialogClose runs when
     * the dialog closes without one.
     */
    public interface LepreDrinkDelegate {
        void onSuccess();
        void onFail();
        void onDialogClose();
    }
    /**
     * Static guard shared by all instances. It is set in show before the window exists and cleared
     * on dismiss or when dialog setup fails, so a second show call is ignored until then.
     */
    private static boolean showed;
    /**
     * Counts every press of the hint button, including presses refused for lack of energy; it is
     * compared against freeHints.
     */
    private int hintClicks;
    /**
     * The answer's resource id, drawn once in createLandScapeDialog and compared with the resource
     * the player confirms.
     */
    private String guessedResource;
    private HashMap<String, Object> mStageDesc;
    /**
     * Pool of resource ids that may still supply a hint; each hint shown removes its source until
     * the pool is refilled.
     */
    private ArrayList<String> nextHints;
    /**
     * Stays null until a pick is confirmed, then holds whether the picked id equals
     * guessedResource; onDismiss uses it to choose the delegate callback.
     */
    private Boolean mQuizState = null;
    private Params mParams;

    /**
     * Holds the constructor arguments until createLandScapeDialog reads them.
     */
    private class Params {
        public Params(HashMap<String, Object> stageDesc, LepreDrinkDelegate delegate) {
            this.delegate = delegate;
            this.stageDesc = stageDesc;
        }
        public LepreDrinkDelegate delegate;
        public HashMap<String, Object> stageDesc;
    }
    {
        mParams = null;
        hintClicks = 0;
        guessedResource = "";
    }
    /**
     * Private, so the only way in is show, which builds the window inside a Runnable posted to the
     * OpenGL view.
     */
    private Patrick15SecondStageLepreWindow(HashMap<String, Object> stageDesc, LepreDrinkDelegate _delegate){
        mParams = new Params(stageDesc, _delegate);
        createDialog();
    }

    /**
     * Clears the guard when dialog setup fails, so a later show call is not blocked forever.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }
    @Override
    public void createLandScapeDialog(){
        final LepreDrinkDelegate delegate = mParams.delegate;

        dialog().setContentView(R.layout.lepre_drink_view);

        mStageDesc = mParams.stageDesc;

        nextHints = new ArrayList<>();
        // The pool is a separate list, so removals from it leave the stage description's list
        // unchanged.
        nextHints.addAll((ArrayList<String>) mStageDesc.get("guessedResources"));
        /* Set images */
        try {
            ImageView avatarImageView = (ImageView)dialog().findViewById(R.id.npcAvatarView);
            ImageView glassAvatar = (ImageView)dialog().findViewById(R.id.npcGlassView);
            Bitmap avatarBitmap = ServiceLocator.getContentService().getImage("avatarLeprechaun.png");
            Bitmap bmGlass = ServiceLocator.getContentService().getImage("glassAvatar.png");
            glassAvatar.setImageBitmap(bmGlass);
            avatarImageView.setImageBitmap(avatarBitmap);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        /* Set random hints */
        Random r = new Random();
        final TextView hintTextView = (TextView)dialog().findViewById(R.id.textView2);
        final Button hintButton = (Button)dialog().findViewById(R.id.hintButton);
        // Example: with guessedResources [a, b, c], the answer might be b, leaving the pool as [a,
        // c]. Source a is then drawn and one of a's hints is chosen. The stage needs at least two
        // resources, since the second nextInt call gets the shrunken pool size.
        int randomGuessedResource = r.nextInt(nextHints.size());
        guessedResource = nextHints.get(randomGuessedResource);
        nextHints.remove(randomGuessedResource);
        int randomHintResourceNum = r.nextInt(nextHints.size());
        String randomHintResource = nextHints.get(randomHintResourceNum);
        ArrayList hints =  ((HashMap<String, ArrayList<String>>)mStageDesc.get("hints")).get(randomHintResource);
        String hint = (String)hints.get(r.nextInt(hints.size()));
        // A hint shared with the answer would fit both resources, so generateNewHint replaces it.
        // On this branch the first source stays in the pool, and generateNewHint handles its own
        // removal.
        if (((HashMap<String, ArrayList<String>>)mStageDesc.get("hints")).get(guessedResource).contains(hint)) {
            hint = generateNewHint();
        }
        else nextHints.remove(randomHintResourceNum);
        hintTextView.setText(Game.getStringById(hint));
        final int freeHints = AndroidHelpers.getIntValue(mStageDesc.get("freeHints"));
        final int hintEnergy = AndroidHelpers.getIntValue(mStageDesc.get("hintEnergy"));
        // Example with freeHints 2: presses 1 and 2 show free hints, and press 2 also switches the
        // button to the energy look. From press 3 on, each hint costs hintEnergy.
        hintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hintClicks++;
                if(hintClicks >= freeHints)
                {
                    hintButton.setText("");
                    dialog().findViewById(R.id.energyView).setVisibility(View.VISIBLE);
                    ((TextView)dialog().findViewById(R.id.textView6)).setText("-1");
                }
                if (hintClicks > freeHints) {
                    // Energy is checked before it is applied. If the player lacks it, only the
                    // alert appears and the current hint text stays.
                    if(ServiceLocator.getProfileState().canApplyEnergy(-hintEnergy))
                    {
                        ServiceLocator.getProfileState().tryToApplyEnergy(-hintEnergy);

                        hintTextView.setText(Game.getStringById(generateNewHint()));
                    }
                    else
                    {
                        WindowUtils.showNotEnoughActionEnergyAlert();
                    }
                }
                else hintTextView.setText(Game.getStringById(generateNewHint()));
            }
        });
        /* Set resources */
        LinearLayout resLayout = (LinearLayout)dialog().findViewById(R.id.resLayout);
        // Adds one tappable row per resource in the stage's list order, including the answer, so
        // the answer is not marked among the choices.
        for (int i = 0; i < ((ArrayList<String>)mStageDesc.get("guessedResources")).size(); i++) {
            resLayout.addView(getResView(((ArrayList<String>) mStageDesc.get("guessedResources")).get(i)));
        }

        ((Button) dialog().findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog().dismiss();
            }
        });

        // Clears the static guard, reports the result held in mQuizState to the delegate and then
        // discards the window; every path that closes the dialog ends here.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                showed = false;
                if (mQuizState == null) {
                    delegate.onDialogClose();
                } else {
                    if(mQuizState)
                        delegate.onSuccess();
                    else if(!mQuizState)
                        delegate.onFail();
                }
                discard();
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {

                appear();
            }
        });

        dialog().show();
    }
    /**
     * The guard is set synchronously before the post, so repeated calls made before the window is
     * built are dropped.
     */
    public static void show(final HashMap<String, Object> stageDesc, final LepreDrinkDelegate delegate) {
        if (showed) return;
        showed = true;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            public void run()
            {
                new Patrick15SecondStageLepreWindow(stageDesc, delegate);
            }
        });
    }
    /**
     * Builds one row with the resource's name, its current stock count and its icon, and attaches
     * the tap behaviour for that resource id.
     */
    private View getResView(Object resName) {
        final String resId = String.valueOf(resName);
        View resView = ((LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.lepre_drink_res_view, null, false);
        ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
        ImageView icon;
        TextView count;

        icon = (ImageView)resView.findViewById(R.id.imageView3);
        count = (TextView)resView.findViewById(R.id.countTextView);

        ((TextView)resView.findViewById(R.id.resNameTextView)).setText(resourceManager.resourceName(resId));
        count.setText(String.valueOf(resourceManager.resourceCount(resId)));

        Bitmap bmIcon = ServiceLocator.getContentService().getImage("icons/"+resourceManager.resourceIconDiscount(resId));
        // When the icon cannot be loaded, the layout's default image is kept.
        if (bmIcon != null)
            icon.setImageBitmap(bmIcon);

        resView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no stock the player cannot guess this resource yet. The slider's callback
                // rebuilds every row so the new counts show up.
                if (ServiceLocator.getProfileState().getResourceManager().resourceCount(resId) <= 0) {
                    SliderWindow.show(resId, StaticInfo.getResourceMoney2Cost(resId), 1, 100, 2, new SliderWindow.OnClickListener() {
                        @Override
                        public void onClick() {
                            LinearLayout resLayout = (LinearLayout)dialog().findViewById(R.id.resLayout);
                            resLayout.removeAllViews();
                            for (int i = 0; i < ((ArrayList<String>)mStageDesc.get("guessedResources")).size(); i++) {
                                resLayout.addView(getResView(((ArrayList<String>) mStageDesc.get("guessedResources")).get(i)));
                            }
                        }
                    });
                }
                else {
                    // Runs only after the player confirms. It spends one unit whether or not the
                    // guess is right, records the result and dismisses, and onDismiss then reports
                    // the result to the delegate.
                    com.garsanex.android.island.ui.ImageTwoTextsWindow.OnClickListener yesLambda = new com.garsanex.android.island.ui.ImageTwoTextsWindow.OnClickListener() {
                        @Override
                        public void onClick() {
                            ServiceLocator.getProfileState().getResourceManager().applyResource(resId,1);
                            mQuizState = resId.equals(guessedResource);
                            dialog().dismiss();
                        }
                    };

                    String lepreDrinkTitle = Game.getStringById(R.string.are_you_sure);
                    String resourceName = ServiceLocator.getProfileState().getResourceManager().resourceDesc(resId);
                    String okString = Game.getStringById(R.string.buttonYesText);
                    String cancelString = Game.getStringById(R.string.buttonNoText);
                    String hintString = Game.getStringById(R.string.lepre_drink_sure_text);
                    String resourceIcon = ServiceLocator.getProfileState().getResourceManager().resourceIcon(resId);

                    // No listener is passed for the "no" button, so this code records nothing when
                    // the player declines and the quiz dialog stays open.
                    com.garsanex.android.island.ui.ImageTwoTextsWindow.showAlert(lepreDrinkTitle, resourceName, okString, yesLambda, cancelString, null, null, hintString,ServiceLocator.getContentService().getImage("icons/"+resourceIcon));
                }
            }
        });
        return resView;
    }
    /* Hint algorithm */
    private String generateNewHint() {
        Random r = new Random();
        // Refills the pool with every resource except the answer once all have been used, so each
        // other resource supplies at most one hint per cycle.
        if (nextHints.isEmpty()) {
            nextHints.addAll((ArrayList<String>) mStageDesc.get("guessedResources"));
            nextHints.remove(guessedResource);
        }
        // Keeps the answer out of the pool whatever state the pool is in, so the answer's own list
        // is never the source.
        if (nextHints.contains(guessedResource)) nextHints.remove(guessedResource);
        int randomHintResourceNum = r.nextInt(nextHints.size());
        String randomHintResource = nextHints.get(randomHintResourceNum);
        ArrayList hints =  ((HashMap<String, ArrayList<String>>)mStageDesc.get("hints")).get(randomHintResource);
        String hint = (String)hints.get(r.nextInt(hints.size()));
        if (((HashMap<String, ArrayList<String>>)mStageDesc.get("hints")).get(guessedResource).contains(hint)) {
            // Drops that source and retries, refilling the pool once it is empty. If every hint of
            // every other resource is shared with the answer, this recursion never ends.
            nextHints.remove(randomHintResourceNum);
            return generateNewHint();
        }
        // The accepted hint's source leaves the pool, so the next hint comes from a different
        // resource until the refill.
        nextHints.remove(randomHintResourceNum);
        return hint;
    }
}
