/*
 * Shows a dialog that lists a competition's resources as a row of tappable cells, highlights the
 * selected one, shows the points that choice earns, and passes the chosen id to a listener when
 * the confirm button is pressed. The static show posts construction through c.h().f(). The
 * constructor fills the title texts from the event's configured string keys, wires the buttons,
 * then calls updateView, which rebuilds every cell from the resources list and selectedIndex.
 * Tapping a cell changes selectedIndex and rebuilds the row again. With more than four resources
 * the row scrolls, and arrow images step it one cell at a time, greyed out at either end.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.garsanex.android.island.R;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.h.c;

public class ChooseResourceDialog
{
    /**
     * Callback that receives the id of the resource chosen when the confirm button is pressed; it
     * is called before the dialog is dismissed.
     */
    public interface ResourceSelectListener
    {
        public void onSelect(String resId);
    }

    /**
     * Resource ids in display order; selectedIndex is a position in this list, and updateView
     * reads the selected entry, so the index must stay within its bounds.
     */
    private ArrayList<String> resources;
    private int selectedIndex = 0;
    /**
     * String keys for this event's window, taken from the windows_string_ids map of the event's
     * competitions config entry; each value goes through String.valueOf and is then looked up with
     * getStringByKey.
     */
    HashMap<String, Object> strings;
    /**
     * Row that holds the cells; it is emptied and refilled on every updateView.
     */
    LinearLayout cellContainer;

    private Dialog dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);

    /**
     * Inflates one cell for the given id: hides the count text, loads the competition icon under
     * icons/, and shows the highlight background only when this id's position equals
     * selectedIndex. A null id returns null, which updateView skips. Lookups use indexOf, so a
     * name listed twice always resolves to its first position, and tapping the second copy selects
     * the first.
     */
    private View createResourceCell(final String resourceName)
    {
        if (resourceName == null)
            return null;

        LayoutInflater vi = (LayoutInflater) c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = vi.inflate(R.layout.competition_for_event_res_cell, null, false);
        ImageView resImage = (ImageView) root.findViewById(R.id.resourceImageView);
        TextView resCount = (TextView) root.findViewById(R.id.countTextView);
        final ImageView background = (ImageView) root.findViewById(R.id.resourceBg);
        resCount.setVisibility(View.GONE);
        resImage.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("icons/" + ServiceLocator.getProfileManager().getResourceManager().getCompetitionIconName(resourceName)));
        if (selectedIndex == resources.indexOf(resourceName))
            background.setVisibility(View.VISIBLE);

        root.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The selection is stored as a position, then updateView discards every cell and
                // rebuilds the row, so the highlight moves to the new choice and the points text
                // is refreshed.
                selectedIndex = resources.indexOf(resourceName);
                background.setVisibility(View.VISIBLE);
                updateView();
            }
        });
        return root;
    }

    /**
     * Rebuilds the dialog body from resources and selectedIndex: sets the points text, picks a
     * centred or a scrollable layout, then recreates all cells. It must run after cellContainer
     * and resources are assigned, because it reads both.
     */
    private void updateView()
    {
        cellContainer.removeAllViews();
        TextView pointsYouGain = (TextView) dialog.findViewById(R.id.pointsYouGain);
        // The configured key names a format string, and the selected resource's competition points
        // fill its placeholder.
        pointsYouGain.setText(String.format(IslandGameController.getStringByKey(String.valueOf(strings.get("chooseResPointsYouGain"))), ServiceLocator.getProfileManager().getResourceManager().getCompetitionPoints(resources.get(selectedIndex))));
        RelativeLayout rl = (RelativeLayout) dialog.findViewById(R.id.scrollArrowLayout);
        // Four or fewer cells fit without scrolling, so the arrow layout is hidden and the row is
        // centred. With five or more the row gets gravity 0 (no gravity) and the arrows are wired.
        // The addView calls below request a new layout pass, which picks up the changed params.
        if (resources.size() <= 4)
        {
            rl.setVisibility(View.GONE);
            ((FrameLayout.LayoutParams)cellContainer.getLayoutParams()).gravity = Gravity.CENTER;
        }
        else
        {
            ((FrameLayout.LayoutParams)cellContainer.getLayoutParams()).gravity = 0;
            // This runs on every rebuild, so the arrow listeners are replaced and the left arrow
            // is greyed again each time a cell is tapped.
            setupArrows();
        }
        for (String res : resources)
        {
            View cell = createResourceCell(res);
            if (cell != null)
                cellContainer.addView(cell);
        }
    }

    /**
     * Builds and shows the dialog. If resources is null, nothing is listed, the confirm button
     * gets no listener and the dialog is never shown. selectedIndex is stored before updateView
     * runs, because updateView reads it.
     */
    public ChooseResourceDialog(String eventId, ArrayList<String> resources, int selectedIndex, final ResourceSelectListener listener)
    {
        dialog.setContentView(R.layout.competition_for_event_choose_res_view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
            }
        });
        // Expects the event's entry in the competitions config to be a map that holds a
        // windows_string_ids map. These keys are used here for the title and top text, and later
        // for the points line.
        strings = (HashMap<String, Object>) ((HashMap<String, Object>) GameConfig.getInstance().getCompetitionsForEvents().get(eventId)).get("windows_string_ids");
        String title = IslandGameController.getStringByKey(String.valueOf(strings.get("chooseResTitle")));
        String topText = IslandGameController.getStringByKey(String.valueOf(strings.get("chooseResTopText")));
        this.selectedIndex = selectedIndex;
        ((TextView)dialog.findViewById(R.id.title)).setText(title);
        ((TextView)dialog.findViewById(R.id.topText)).setText(topText);

        // Cancelling, for example with a back press, dismisses explicitly; the close button does
        // the same.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                dialog.dismiss();
            }
        });
        Button butClose = (Button) dialog.findViewById(R.id.but_close);
        butClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });
        cellContainer = (LinearLayout)dialog.findViewById(R.id.linearLayout1);
        Button butFirst = (Button) dialog.findViewById(R.id.but_first);
        this.resources = resources;
        if (this.resources != null)
        {
            butFirst.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Reads the fields at tap time, so the resource reported is the one chosen by
                    // the latest cell tap.
                    listener.onSelect(ChooseResourceDialog.this.resources.get(ChooseResourceDialog.this.selectedIndex));
                    dialog.dismiss();
                }
            });
            // The row is built only after resources and cellContainer are set, and the dialog is
            // shown last, so its first frame already has its cells.
            updateView();
            dialog.show();
        }
    }

    /**
     * Defers construction by posting a Runnable to c.h().f(), with the arguments captured as
     * finals. No flag guards this call, so each call builds a separate dialog.
     */
    static public void show(final String id, final ArrayList<String> resources, final int selectedIndex, final ResourceSelectListener listener)
    {
        c.h().f().post(new Runnable()
        {
            @Override
            public void run()
            {
                new ChooseResourceDialog(id, resources, selectedIndex, listener);
            }
        });
    }

    /**
     * Wires the arrow images to step the scroll one cell at a time and keeps their greying in step
     * with touch scrolling. An arrow is greyed with a ColorMatrix at saturation 0, and a null
     * filter restores full colour.
     */
    private void setupArrows()
    {
        final ImageView left = (ImageView) dialog.findViewById(R.id.arrowLeft);
        final ImageView right = (ImageView) dialog.findViewById(R.id.arrowRight);

        final HorizontalScrollView scrollView = (HorizontalScrollView)dialog.findViewById(R.id.horizontalScrollView1);

        left.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                scrollLeft(scrollView, left, right, cellContainer);
            }
        });

        right.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                scrollRight(scrollView, left, right, cellContainer);
            }
        });

        final ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        // при загрузке экрана (левая стрелка тусклая, правая НОРМАЛЬНАЯ)
        left.setColorFilter(filter);

        // After each touch on the scroll view, recolours the arrows from the current offset. It
        // returns false, so the scroll view still receives and handles the touch itself.
        scrollView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // End detection assumes every cell has the first cell's width. With 6 cells of 100
                // px and a 400 px wide view, the content is 600 px, so the right arrow greys once
                // scrollX reaches 200.
                if (cellContainer.getChildCount() > 0)
                {
                    // если скролл ноль, значит мы вначале - левая стрелка тускнеем
                    if (scrollView.getScrollX() == 0)
                    {
                        left.setColorFilter(filter);
                        right.setColorFilter(null);
                    }
                    // если сколл = ширина скролла - ширина экрана, значит мы в конце - правая стрелка тускнеет
                    else if ((scrollView.getScrollX() + scrollView.getWidth()) >= (cellContainer.getChildAt(0).getWidth() * cellContainer.getChildCount()))
                    {
                        left.setColorFilter(null);
                        right.setColorFilter(filter);
                    } else
                    {
                        left.setColorFilter(null);
                        right.setColorFilter(null);
                    }
                }
                return false;
            }
        });

    }

    /**
     * Steps back to the previous cell boundary. If scrollX sits inside a cell it snaps to that
     * cell's left edge; otherwise it moves back one full cell, and at 0 nothing moves. The arrows
     * are then recoloured from the new offset by the same rules as the touch listener.
     */
    private void scrollLeft(HorizontalScrollView scrollView, ImageView left, ImageView right, LinearLayout itemContainer)
    {
        // откуда отматываем
        int sourcePosition = scrollView.getScrollX();
        // размер чайлда
        if (itemContainer.getChildCount() > 0)
        {
            final ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            int itemWidth = itemContainer.getChildAt(0).getWidth();
            // Offset into the current cell. With 100 px cells, 250 gives p = 50 and snaps to 200,
            // while 200 gives p = 0 and moves to 100.
            int p = sourcePosition % itemWidth;
            if (p != 0)
                scrollView.scrollTo(sourcePosition - p, scrollView.getScrollY());
            else if ((p == 0) && (sourcePosition != 0))
                scrollView.scrollTo(sourcePosition - itemWidth, scrollView.getScrollY());
            // если скролл ноль, значит мы вначале - левая стрелка тускнеем
            if (scrollView.getScrollX() == 0)
            {
                left.setColorFilter(filter);
                right.setColorFilter(null);
            }
            // если сколл = ширина скролла - ширина экрана, значит мы в конце - правая стрелка тускнеет
            else if ((scrollView.getScrollX() + scrollView.getWidth()) >= (itemWidth * itemContainer.getChildCount()))
            {
                right.setColorFilter(filter);
                left.setColorFilter(null);
            } else
            {
                left.setColorFilter(null);
                right.setColorFilter(null);
            }
        }
    }

    /**
     * Steps forward to the next cell boundary. p runs from 1 to itemWidth, so with 100 px cells
     * 250 moves by 50 to 300, and 200 moves a full 100 to 300. HorizontalScrollView.scrollTo
     * clamps to the scrollable range, so the last step stops at the end, and the end check then
     * greys the right arrow.
     */
    private void scrollRight(HorizontalScrollView scrollView, ImageView left, ImageView right, LinearLayout itemContainer)
    {
        // откуда отматываем
        int sourcePosition = scrollView.getScrollX();
        // размер чайлда
        if (itemContainer.getChildCount() > 0)
        {
            final ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            int itemWidth = itemContainer.getChildAt(0).getWidth();
            int p = itemWidth - (sourcePosition % itemWidth);
            if (p != 0)
                scrollView.scrollTo(sourcePosition + p, scrollView.getScrollY());
            else if ((p == 0) && (sourcePosition != 0))
                scrollView.scrollTo(sourcePosition + itemWidth, scrollView.getScrollY());
            // если скролл ноль, значит мы вначале - левая стрелка тускнеем
            if (scrollView.getScrollX() == 0)
            {
                left.setColorFilter(filter);
                right.setColorFilter(null);
            }
            // если сколл = ширина скролла - ширина экрана, значит мы в конце - правая стрелка тускнеет
            else if ((scrollView.getScrollX() + scrollView.getWidth()) >= (itemWidth * itemContainer.getChildCount()))
            {
                right.setColorFilter(filter);
                left.setColorFilter(null);
            } else
            {
                left.setColorFilter(null);
                right.setColorFilter(null);
            }
        }
    }
}
