/*
 * Runs a one-shot guessing dialog: one hint is picked at random from the stage description, and
 * the player answers by spending one unit of a listed resource. The stage description holds
 * "hints", which maps each resource name to the hint ids that point to it, and "guessedResources",
 * the names shown as clickable rows. The correct answers are the resources whose hint lists
 * contain the chosen hint. Confirming a row sets a tri-state result, and dismissing the dialog
 * reports that result to the delegate as success, failure or a plain close. Dismissing also clears
 * a static guard that keeps a second copy from opening in the meantime.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

import org.cocos2d.nodes.CCDirector;

public class Halloween15Stage2WalkerWindow extends WindowDialog{
    /**
     * The dismiss listener picks one of these callbacks according to mQuizState.
     */
    public interface WalkerDelegate {
        void onSuccess();
        void onFail();
        void onDialogClose();
    }

    private class Params {
        HashMap<String, Object> stageDesc;
        String title;
        String npcName;
        WalkerDelegate delegate;
        public Params(HashMap<String, Object> stageDesc, String title, String npcName,  WalkerDelegate delegate) {
            this.stageDesc = stageDesc;
            this.title = title;
            this.npcName = npcName;
            this.delegate = delegate;
        };
    }

    private Params mParams;
    /**
     * Shared by all instances: show sets it, and a dismiss or a failed dialog setup clears it, so
     * any show call made while it is true is ignored.
     */
    private static boolean showed = false;
    private HashMap<String, Object> mStageDesc;
    /**
     * The hint id chosen for this window; approachResources matches against it, so it must be set
     * before that call.
     */
    private String mHintId;
    private ArrayList<String> mApproachResources;
    /**
     * Null until the player confirms a resource, then true if that resource is in
     * mApproachResources and false otherwise.
     */
    private Boolean mQuizState = null;

    public static void show(final HashMap<String, Object> stageDesc, final String title, final String npcName, final WalkerDelegate delegate) {
        if (showed) {
            return;
        }
        showed = true;
        // View.post runs the construction on the UI thread, after the guard has already been set.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                Halloween15Stage2WalkerWindow dlg = new Halloween15Stage2WalkerWindow(stageDesc, title, npcName, delegate);
            }
        });
    }

    private Halloween15Stage2WalkerWindow(HashMap<String, Object> stageDesc, final String title, final String npcName, final WalkerDelegate delegate) {
        // Starts as an empty list so the field is not null before the content is built.
        mApproachResources = new ArrayList<String>();
        mParams = new Params(stageDesc, title, npcName, delegate);
        createDialog();
    }

    @Override
    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.lepre_drink_view);

        // Must be set before the hint and answer lookups below, because both read mStageDesc.
        mStageDesc = mParams.stageDesc;

        TextView titleText = (TextView)dialog().findViewById(R.id.titleText);
        titleText.setText(mParams.title);

        TextView npcName = (TextView)dialog().findViewById(R.id.textView5);
        npcName.setText(mParams.npcName);

        mHintId = generateHintId();

        // Must run after generateHintId, since it compares each hint id with mHintId.
        mApproachResources = approachResources();

        // A missing or failing image only leaves the avatars empty; the rest of the dialog is
        // still built.
        try {
            ImageView npcAvatarView = (ImageView) dialog().findViewById(R.id.npcAvatarView);
            ImageView npcGlassView = (ImageView) dialog().findViewById(R.id.npcGlassView);
            Bitmap image = ServiceLocator.getContentService().getImage("avatarLeprechaun.png");
            Bitmap imageGlass = ServiceLocator.getContentService().getImage("glassAvatar.png");
            npcGlassView.setImageBitmap(imageGlass);
            npcAvatarView.setImageBitmap(image);
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView hintText = (TextView)dialog().findViewById(R.id.textView2);
        Button hintButton = (Button)dialog().findViewById(R.id.hintButton);

        TextView additionalText = (TextView) dialog().findViewById(R.id.additionalText);
        additionalText.setVisibility(View.VISIBLE);
        additionalText.setText(R.string.halloween15_stage2_walker_window_text);
        hintText.setText(Game.getStringById(mHintId));
        hintButton.setVisibility(View.GONE);

        LinearLayout layout = (LinearLayout) dialog().findViewById(R.id.resLayout);
        // Adds one clickable row for each entry of guessedResources, in list order.
        for (int i = 0; i < ((ArrayList) mStageDesc.get("guessedResources")).size(); i++) {
            layout.addView(getResView(((ArrayList) mStageDesc.get("guessedResources")).get(i)));
        }

        Button closeButton = (Button)dialog().findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog().dismiss();
            }
        });

        // A null mQuizState means the dialog closed without a confirmed choice, for example
        // through closeButton, so onDialogClose is called.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showed = false;
                if (mQuizState == null) {
                    mParams.delegate.onDialogClose();
                } else if (mQuizState) {
                    mParams.delegate.onSuccess();
                } else {
                    mParams.delegate.onFail();
                }
                discard();
            };
        });

        dialog().show();
    }

    @Override
    public void initDialogFail() {
        // A failed setup releases the guard so that a later show call can open a window.
        super.initDialogFail();
        showed = false;
    }

    /**
     * Each distinct hint is equally likely because allHints drops duplicates; with no hints it
     * returns an empty id instead of calling nextInt(0), which would throw.
     */
    private String generateHintId() {
        ArrayList<String> array = allHints();
        Random random = new Random();
        if (allHints().size() > 0) {
            return allHints().get(random.nextInt(array.size()));
        } else {
            return "";
        }
    }

    /**
     * Flattens every resource's hint list into distinct ids, in HashMap iteration order; for
     * example {water:[h1,h2], milk:[h2]} yields h1 and h2 once each.
     */
    private ArrayList<String> allHints() {
        HashMap hints = (HashMap<String, ArrayList>) mStageDesc.get("hints");
        ArrayList<String> allHintsArray = new ArrayList<String>();

        Iterator i = hints.keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            ArrayList<String> values = (ArrayList<String>) hints.get(key);
            for (String value : values) {
                if (!allHintsArray.contains(value)) {
                    allHintsArray.add(value);
                }
            }
        }
        return allHintsArray;
    }

    /**
     * Collects each resource whose hint list contains mHintId, once per resource; with the map
     * above, h2 gives water and milk, and h1 gives only water.
     */
    private ArrayList<String> approachResources() {
        HashMap hints = (HashMap<String, ArrayList>) mStageDesc.get("hints");
        ArrayList<String> approachResources = new ArrayList<String>();
        Set<String> allResources = hints.keySet();

        for (String resName : allResources) {
            ArrayList<String> hintsForRes = (ArrayList<String>) hints.get(resName);
            for (String hintId : hintsForRes) {
                if (hintId.equals(mHintId) && !approachResources.contains(resName)) {
                    approachResources.add(resName);
                }
            }
        }

        return approachResources;
    }

    /**
     * Builds one row holding the resource name, the current count from the profile's
     * ResourceManager, and the discount icon if that image loads.
     */
    private View getResView(Object resName) {
        // The list entry arrives as an Object, so it is turned into the resource-name string used
        // for every lookup.
        final String resName2 = String.valueOf(resName);

        LayoutInflater layoutInflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout resView = (RelativeLayout)layoutInflater.inflate(R.layout.lepre_drink_res_view, null, false);

        ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();

        ImageView icon = (ImageView) resView.findViewById(R.id.imageView3);
        TextView countText = (TextView)resView.findViewById(R.id.countTextView);
        TextView resNameText = (TextView)resView.findViewById(R.id.resNameTextView);
        resNameText.setText(rm.resourceName(resName2));
        countText.setText(String.valueOf(rm.resourceCount(resName2)));
        Bitmap temp = ServiceLocator.getContentService().getImage("icons/" + rm.resourceIconDiscount(resName2));
        if (temp != null) {
            icon.setImageBitmap(temp);
        }

        resView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();
                // With none in stock, the row opens a money2 purchase slider instead of answering;
                // the slider's callback rebuilds every row so the counts shown are refreshed.
                if (rm.resourceCount(resName2) <= 0) {
                    SliderWindow.show(resName2, StaticInfo.getResourceMoney2Cost(resName2), 1, 100, SliderWindow.MONEY2_TYPE, new SliderWindow.OnClickListener() {
                        @Override
                        public void onClick() {
                            LinearLayout layout = (LinearLayout) dialog().findViewById(R.id.resLayout);
                            layout.removeAllViews();
                            for (int i = 0; i < ((ArrayList)mStageDesc.get("guessedResources")).size(); i++) {
                                layout.addView(getResView(((ArrayList)mStageDesc.get("guessedResources")).get(i)));
                            }
                        }
                    });
                } else {
                    ImageTwoTextsWindow.OnClickListener listener1 = new ImageTwoTextsWindow.OnClickListener() {
                        @Override
                        public void onClick() {
                            // Confirming applies one unit of the resource, records whether it is a
                            // correct answer, and dismisses, so the dismiss listener reports the
                            // result.
                            ServiceLocator.getProfileState().getResourceManager().applyResource(resName2, 1L);
                            mQuizState = mApproachResources.contains(resName2);
                            dialog().dismiss();
                        }
                    };

                    String text = Game.getStringById(R.string.are_you_sure);
                    String text0 = rm.resourceDesc(resName2);
                    String text1 = Game.getStringById(R.string.buttonYesText);
                    String text2 = Game.getStringById(R.string.buttonNoText);
                    String text3 = Game.getStringById(R.string.halloween15_stage2_walker_sure_text);
                    String iconName = rm.resourceIcon(resName2);
                    ImageTwoTextsWindow.showAlert(text, text0, text1, listener1, text2, null, null, text3,
                                              ServiceLocator.getContentService().getImage("icons/" + iconName));
                }
            }
        });

        return resView;
    }
}
