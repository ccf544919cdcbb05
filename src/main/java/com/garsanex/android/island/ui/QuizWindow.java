/*
 * Shows a modal quiz dialog in which an NPC, with a title, a name and an avatar, asks one or two
 * questions and offers answers in a grid. show pauses the cocos2d director, sets the static
 * sShowed flag and posts construction onto the OpenGL view; the constructor stores its arguments
 * in Params and calls createDialog, and createLandScapeDialog reads them back from mParams. Each
 * grid cell asks for confirmation through an alert. confirm then compares the chosen answer with
 * the quiz's rightAnswerIndex and reports the result to the QuizDelegate. Every dismissal goes
 * through dismissDialog, which clears sShowed so another quiz can open.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.AlertSingleLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class QuizWindow extends WindowDialog {

    private Params mParams;

    /**
     * Quiz data keyed by strings: optional "question1" and "question2" texts, "rightAnswerIndex",
     * and "answers", a list of maps each holding "text" and "index".
     */
    private HashMap<String, Object> mQuiz = new HashMap<String, Object>();
    private QuizDelegate mDelegate;
    GridView mGridView;
    /**
     * Index of the correct answer, read from "rightAnswerIndex" and compared with each answer's
     * "index" in confirm.
     */
    private int mIndex;
    private GridViewAdapter mAdapter;


    /**
     * Set while a quiz is open or being created, so a second call to show returns at once; cleared
     * by dismissDialog and initDialogFail.
     */
    public static boolean sShowed = false;

    public QuizWindow(String title, String npcName, String npcIcon, HashMap<String, Object> quiz, QuizDelegate delegate) {
        super();
        mParams = new Params(title, npcName, npcIcon, quiz, delegate);
        createDialog();
    }

    /**
     * Returns without effect while a quiz is already showing. The window is built inside a
     * Runnable posted to the OpenGL view, so it is created on that view's message thread, not on
     * the caller's; the director is paused before that.
     */
    public static void show(final String _title, final String npcName, final String _npcIcon, final HashMap<String, Object> _quiz, final QuizDelegate _delegate) {
        if(sShowed)
            return;
        sShowed = true;
        CCDirector.sharedDirector().pause();
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {

                // The instance is not kept; constructing it is enough, since the constructor calls
                // createDialog.
                QuizWindow quizWindow = new QuizWindow(_title, npcName, _npcIcon, _quiz, _delegate);

            }
        });
    }


    /**
     * Example: with rightAnswerIndex 2, an answer whose "index" is 2 calls onRight and any other
     * answer calls onWrong. The dialog is dismissed in both cases, which runs dismissDialog
     * through the dismiss listener. A missing delegate only skips the callback.
     */
    private void confirm(HashMap<String, Object> answer) {
        int index = AndroidHelpers.getIntValue(answer.get("index"));
        if(index == mIndex) {
             if(mDelegate != null)
                 mDelegate.onRight(answer);
            dialog().dismiss();
        }
        else {
             if(mDelegate != null)
                 mDelegate.onWrong(answer);
            dialog().dismiss();
        }
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        sShowed = false;
    }

    public void createLandScapeDialog()
    {
            // The content view must be set before any findViewById call on the dialog below.
            dialog().setContentView(R.layout.quiz_view);

            mQuiz = mParams._quiz;
            mDelegate = mParams._delegate;
            mIndex = AndroidHelpers.getIntValue(mQuiz.get("rightAnswerIndex"));

        // The close button and confirm both dismiss the dialog, so sShowed is reset and the window
        // discarded in this one place.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissDialog();
            }
        });

            dialog().setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    appear();
                }
            });

            TextView question1View = (TextView)dialog().findViewById(R.id.question1Text);
            TextView question2View = (TextView)dialog().findViewById(R.id.question2Text);
            // question1 stays hidden unless the quiz has that key; question2 keeps its layout text
            // when its key is absent.
            question1View.setVisibility(View.GONE);

            if(mQuiz.containsKey("question1")){
                question1View.setVisibility(View.VISIBLE);
                question1View.setText((String)mQuiz.get("question1"));
            }

            if(mQuiz.containsKey("question2"))
                question2View.setText((String)mQuiz.get("question2"));

            mGridView = (GridView)dialog().findViewById(R.id.answerGridLayout);
            // The adapter reads mQuiz directly, so mQuiz must be assigned above before the grid
            // asks for its count.
            mAdapter = new GridViewAdapter(CCDirector.sharedDirector().getActivity());
            mGridView.setAdapter(mAdapter);

            TextView titleView = (TextView)dialog().findViewById(R.id.titleTextView);
            TextView npcNameView = (TextView)dialog().findViewById(R.id.npcNameTextView);
            titleView.setText(mParams._title);
            npcNameView.setText(mParams._npcName);

            ImageView npcAvatarView = (ImageView)dialog().findViewById(R.id.npcAvatarImage);


            // A failed avatar load is only logged, and the dialog still opens without the image.
            try {
            Bitmap npcIcon = ServiceLocator.getContentService().getImage(mParams._npcIcon);
          npcAvatarView.setImageBitmap(npcIcon);
        } catch (Exception exception) {
          exception.printStackTrace();
        }
            Button button_close = (Button) dialog().findViewById(R.id.button_close);
            button_close.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
                dialog().dismiss();
            }
          });


            dialog().show();
        }

    /**
     * Clears the open flag before discard so that a new quiz may be shown.
     */
    public void dismissDialog() {
        sShowed = false;
        discard();
    }

    private class Params {
        String _title;
        String _npcName;
        String _npcIcon;
        HashMap<String, Object> _quiz;
        QuizDelegate _delegate;

        public Params(String title, String npcName, String npcIcon, HashMap<String, Object> quiz, QuizDelegate delegate) {
            this._title = title;
            this._npcName = npcName;
            this._npcIcon = npcIcon;
            this._quiz = quiz;
            this._delegate = delegate;
        }
    }

    /**
     * Receives the chosen answer map; when a delegate is set, exactly one of the two methods is
     * called for each confirmed answer.
     */
    public interface QuizDelegate {
        void onRight(HashMap<String, Object> answer);
        void onWrong(HashMap<String, Object> answer);
    }

    /**
     * Grid adapter over the "answers" list. getItem and getItemId return placeholders, so each
     * cell binds its answer by position inside getView.
     */
    public class GridViewAdapter extends BaseAdapter {
        private Context mContext;

        public GridViewAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return ((ArrayList) mQuiz.get("answers")).size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses convertView when the grid passes one. Inflating with the parent but attachToRoot
         * false gives the cell the grid's layout params without adding it to the grid twice.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            if(convertView == null){
                LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.quiz_cell, parent, false);
            }

            final HashMap<String, Object> answer = (HashMap<String, Object>) ((ArrayList) mQuiz.get("answers")).get(position);
            final String text = (String)answer.get("text");

            ImageButton answerButton = (ImageButton)convertView.findViewById(R.id.answerButton);
            answerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Pressing an answer only asks for confirmation. The answer text is formatted
                    // into the confirmation string; Yes calls confirm with this answer, and No has
                    // no listener, so it just closes the alert.
                    String title = Game.getStringById(R.string.warningTitleText);
                    String body = String.format(Game.getStringById(R.string.quiz_confirm_text), text);
                    String yesButton = Game.getStringById(R.string.buttonYesText);
                    String noButton = Game.getStringById(R.string.buttonNoText);
                    AlertSingleLayer.showAlert(title, body, yesButton, new AlertSingleLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                            confirm(answer);
                        }
                    }, noButton, null);
                }
            });

            TextView textView = (TextView)convertView.findViewById(R.id.answerButtonText);
            textView.setText(text);

            return convertView;
        }
    }
}
