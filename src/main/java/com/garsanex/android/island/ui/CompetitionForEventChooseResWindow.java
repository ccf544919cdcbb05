/*
 * Shows a dialog in which the player picks one resource from a list for a competition event, then
 * reports the pick to a delegate. show posts construction to the game's OpenGL view, and the
 * constructor stores its arguments before calling createDialog. createLandScapeDialog reads the
 * event's text ids from StaticInfo, sets up the buttons and, when a resource list is given, fills
 * a row of cells and shows the dialog. Tapping a cell changes mActiveCell and rebuilds the whole
 * row, so only the selected cell is highlighted and the points label follows the selection. With
 * more than four resources the row scrolls, and two arrows step it by one cell width and grey out
 * the arrow that has reached an end.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class CompetitionForEventChooseResWindow extends WindowDialog {

    /**
     * Callback that receives the name of the resource the player confirmed.
     */
    public interface Delegate {
        public void onResourceChose(String resourceName);
    }

    /**
     * Holds the constructor arguments until the dialog is built; index is the position in
     * resources that starts out selected.
     */
    private class Params {
        String eventType = null;
        ArrayList<String> resources = null;
        int index = 0;
        Delegate delegate = null;

        public Params (String eventType, ArrayList<String> resources, int index, Delegate delegate){
            this.eventType = eventType;
            this.resources = resources;
            this.index = index;
            this.delegate = delegate;
        }
    }

    private Params mParams;
    private ArrayList<String> mResources;
    /**
     * Index into mResources of the selected cell, shared by the confirm button, getView and
     * setupResourcesLayout.
     */
    private int mActiveCell = 0;

    /**
     * String ids for this event's window, keyed by names such as chooseResTitle; filled in
     * createLandScapeDialog and read again by every setupResourcesLayout call, so that method must
     * not run before it.
     */
    HashMap<String, Object> mTexts;
    LinearLayout mLinearLayout;

    public CompetitionForEventChooseResWindow(String eventType, ArrayList<String> resources, int index, Delegate delegate){
        mParams =  new Params(eventType, resources, index, delegate);
        createDialog();

    }

    /**
     * View.post queues the construction on the UI thread, so this returns at once and the dialog
     * appears later.
     */
    public static void show(final String eventType, final ArrayList<String> resources, final int index, final Delegate delegate){
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                new CompetitionForEventChooseResWindow(eventType, resources, index, delegate);
            }
        });
    }

    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.competition_for_event_choose_res_view);

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                discard();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        // Looked up by event type with no null check, so an event type missing from StaticInfo
        // fails here.
        HashMap<String, Object> mWindows = (HashMap<String, Object>) StaticInfo.instance().getCompetitionsForEvents().get(mParams.eventType);
        mTexts = (HashMap<String, Object>)mWindows.get("windows_string_ids");

        String title = Game.getStringById(String.valueOf(mTexts.get("chooseResTitle")));
        String topText = Game.getStringById(String.valueOf(mTexts.get("chooseResTopText")));

        // Taken as given with no range check, so an index outside resources fails at
        // mResources.get in setupResourcesLayout.
        mActiveCell = mParams.index;

        ((TextView)dialog().findViewById(R.id.title)).setText(title);
        ((TextView)dialog().findViewById(R.id.topText)).setText(topText);

        dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                WDDismissDialog();
            }
        });

        Button closeButton = (Button) dialog().findViewById(R.id.but_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WDDismissDialog();
            }
        });

        mLinearLayout = (LinearLayout) dialog().findViewById(R.id.linearLayout1);

        Button first = (Button)dialog().findViewById(R.id.but_first);

        mResources = mParams.resources;
        // When resources is null, the confirm button gets no listener, no cells are built and
        // WDShowDialog is never called.
        if (mResources != null) {
            first.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Reports whichever cell is selected at the moment of the tap, then closes the
                    // dialog.
                    mParams.delegate.onResourceChose(mResources.get(mActiveCell));
                    WDDismissDialog();
                }
            });
            setupResourcesLayout();

            WDShowDialog();
        }

    }

    /**
     * Inflates one cell holding the large icon of resName and highlights it when it is the
     * selected one; returns null for a null name, which setupResourcesLayout skips.
     */
    private View getView(final String resName) {
        if (resName == null){
            return null;
        }
        View view;
        final ImageView resourceImageView;
        final TextView countTextView;
        final ImageView resourceBg;
        LayoutInflater lInflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = lInflater.inflate(R.layout.competition_for_event_res_cell, null, false);
        resourceImageView = (ImageView)view.findViewById(R.id.resourceImageView);
        countTextView = (TextView)view.findViewById(R.id.countTextView);
        resourceBg = (ImageView)view.findViewById(R.id.resourceBg);

        countTextView.setVisibility(View.GONE);
        Bitmap bm = ServiceLocator.getContentService().getImage("icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIconLarge(resName));

        resourceImageView.setImageBitmap(bm);

        // indexOf finds the first match, so with duplicate names only the first copy can show as
        // selected, and tapping any copy selects the first.
        if (mActiveCell == mResources.indexOf(resName)) {
            resourceBg.setVisibility(View.VISIBLE);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The rebuild that follows replaces every cell, which is what clears the previous
                // highlight.
                mActiveCell = mResources.indexOf(resName);
                resourceBg.setVisibility(View.VISIBLE);
                setupResourcesLayout();
            }
        });
        return view;
    }

    /**
     * Clears and refills the row and updates the points label, so it must be called again whenever
     * mActiveCell changes. The label text is used as a format string with the points for the
     * selected resource as its argument; if it holds "%d" and gains is 15, the label shows 15
     * there.
     */
    private void setupResourcesLayout(){
        mLinearLayout.removeAllViews();
        String pointsYouGain =  Game.getStringById(String.valueOf(mTexts.get("chooseResPointsYouGain")));
        int gains = ServiceLocator.getProfileState().getResourceManager().getResourcesEventCompetitionPoints(mResources.get(mActiveCell));

        ((TextView)dialog().findViewById(R.id.pointsYouGain)).setText(String.format(pointsYouGain, gains));

        RelativeLayout scrollArrows = (RelativeLayout)dialog().findViewById(R.id.scrollArrowLayout);
        // Four or fewer cells are centred with the arrows hidden; a longer list is left-aligned
        // and the arrows are wired again on every rebuild.
        if (mResources.size() <= 4) {
            scrollArrows.setVisibility(View.GONE);
            ((FrameLayout.LayoutParams)mLinearLayout.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

        } else {
            ((FrameLayout.LayoutParams)mLinearLayout.getLayoutParams()).gravity = Gravity.NO_GRAVITY;
            setupArrows();
        }

        for (String resName : mResources) {
            View resCell = getView(resName);
            if (resCell != null){
                mLinearLayout.addView(resCell);
            }

        }
    }

    /**
     * Wires both arrows to step the scroll view and keeps their grey state in step with touch
     * scrolling.
     */
    private void setupArrows() {
        final ImageView arrowLeft = (ImageView) dialog().findViewById(R.id.arrowLeft);
        final ImageView arrowRight = (ImageView) dialog().findViewById(R.id.arrowRight);

        final HorizontalScrollView scroll = (HorizontalScrollView)dialog().findViewById(R.id.horizontalScrollView1);

        arrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionArrowLeft(scroll, arrowLeft, arrowRight, mLinearLayout);
            }
        });

        arrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionArrowRight(scroll, arrowLeft, arrowRight, mLinearLayout);
            }
        });

        // Saturation 0 turns the arrow image grey; that grey marks the direction that cannot
        // scroll further, and the left arrow starts grey.
        final ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        arrowLeft.setColorFilter(filter);

        // Re-tints the arrows on every touch event, estimating the content width as the first
        // cell's width times the cell count, which assumes all cells are equally wide. Returning
        // false leaves the touch to the scroll view, so scrolling still works.
        scroll.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mLinearLayout.getChildCount() > 0){
                    if (scroll.getScrollX() == 0){
                        arrowLeft.setColorFilter(filter);
                        arrowRight.setColorFilter(null);
                    } else if (scroll.getScrollX() + scroll.getWidth() >= mLinearLayout.getChildAt(0).getWidth() * mLinearLayout.getChildCount()){
                        arrowLeft.setColorFilter(null);
                        arrowRight.setColorFilter(filter);
                    } else {
                        arrowLeft.setColorFilter(null);
                        arrowRight.setColorFilter(null);
                    }
                }
                return false;
            }
        });
    }

    /**
     * Scrolls left to a cell boundary and then re-tints the arrows from the resulting position.
     */
    private void actionArrowLeft(HorizontalScrollView scroll, ImageView arrowLeft, ImageView arrowRight, LinearLayout linearLayout) {

        int scrollPosition = scroll.getScrollX();
        if	(linearLayout.getChildCount() > 0){

            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            // snap back to the start of the current cell, or one cell further if already aligned
            int cellWidth = linearLayout.getChildAt(0).getWidth();
            // With cellWidth 100: scrollX 250 gives n 50 and scrolls to 200; scrollX 200 gives n 0
            // and scrolls to 100; scrollX 0 does not move.
            int n = scrollPosition % cellWidth;
            if (n != 0){
                scroll.scrollTo(scrollPosition - n, scroll.getScrollY());
            } else if ((n == 0) && (scrollPosition != 0)){
                scroll.scrollTo(scrollPosition - cellWidth, scroll.getScrollY());
            }

            // Read back after scrollTo because the scroll view may clamp the target; the tint
            // follows where it actually ended.
            if (scroll.getScrollX() == 0){
                arrowLeft.setColorFilter(filter);
                arrowRight.setColorFilter(null);
            } else if (scroll.getScrollX() + scroll.getWidth() >= cellWidth * linearLayout.getChildCount()){
                arrowRight.setColorFilter(filter);
                arrowLeft.setColorFilter(null);
            } else {
                arrowLeft.setColorFilter(null);
                arrowRight.setColorFilter(null);
            }
        }
    }

    /**
     * Scrolls right to the next cell boundary and then re-tints the arrows from the resulting
     * position.
     */
    private void actionArrowRight(HorizontalScrollView scroll, ImageView arrowLeft, ImageView arrowRight, LinearLayout linearLayout) {

        int scrollPosition = scroll.getScrollX();
        if	(linearLayout.getChildCount() > 0){

            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);


            // advance to the start of the next cell
            int cellWidth = linearLayout.getChildAt(0).getWidth();
            // n lies between 1 and cellWidth: with cellWidth 100, scrollX 250 gives n 50 and
            // scrolls to 300, while an aligned 200 gives n 100 and also goes to 300.
            int n = cellWidth - (scrollPosition % cellWidth);
            if (n != 0){
                scroll.scrollTo(scrollPosition + n, scroll.getScrollY());
            } else if ((n == 0) && (scrollPosition != 0)){
                scroll.scrollTo(scrollPosition + cellWidth, scroll.getScrollY());
            }

            // Same three-way tint as in actionArrowLeft: grey left at the start, grey right at the
            // end, neither in between.
            if (scroll.getScrollX() == 0){
                arrowLeft.setColorFilter(filter);
                arrowRight.setColorFilter(null);
            } else if (scroll.getScrollX() + scroll.getWidth() >= cellWidth * linearLayout.getChildCount()){
                arrowRight.setColorFilter(filter);
                arrowLeft.setColorFilter(null);
            } else {
                arrowLeft.setColorFilter(null);
                arrowRight.setColorFilter(null);
            }
        }
    }
}
