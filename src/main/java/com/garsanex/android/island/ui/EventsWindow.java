/*
 * Shows a modal grid of game events: active events that are displayable and not yet ended,
 * followed by all delayed-finish events. show() sets a static guard and posts construction to the
 * cocos2d GL view. The portrait and landscape create overrides each set a layout and call
 * createWindow. createWindow wires the listeners, fills mEvents through buildContent and starts a
 * single-thread executor that posts update() to the activity's UI thread every second to rebuild
 * the list and rebind the grid. Dismissing stops that executor, clears the guard and discards the
 * window; initDialogFail also clears the guard.
 */
package com.garsanex.android.island.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

public class EventsWindow extends WindowDialog
{
    /**
     * Static guard shared by every instance: true from show() until dismissal or a failed init, so
     * repeated calls while a window is pending or open return early; volatile makes a write on one
     * thread visible to callers on others.
     */
    private static volatile boolean showed = false;

    private GridViewAdapter mAdapter;

    private ArrayList<Event> mEvents;
    private GridView mGridView;
    private ScheduledThreadPoolExecutor mExecutor;

    private Activity mContext;

    public static void show()
    {
        if ( showed )
        {
            return;
        }
        showed = true;
        // Construction waits in the GL view's queue, and the guard is set first, so a second call
        // before the Runnable runs also returns early.
        CCDirector.sharedDirector().getOpenGLView().post( new Runnable()
        {
            @Override
            public void run()
            {
                new EventsWindow();
            }
        } );
    }

    @Override
    public void initDialogFail()
    {
        super.initDialogFail();
        // Resetting the guard keeps a window that never appeared from blocking every later show().
        showed = false;
    }

    @Override
    public void createPortraitDialog()
    {
        Dialog dialog = dialog();

        dialog.setContentView(R.layout.events_window_vertical);
        createWindow(Configuration.ORIENTATION_PORTRAIT);

        dialog.show();
    }

    @Override
    public void createLandScapeDialog()
    {
        Dialog dialog = dialog();

        dialog.setContentView(R.layout.events_window);
        createWindow(Configuration.ORIENTATION_LANDSCAPE);

        dialog.show();
    }

    private void createWindow(final int orientation)
    {
        // mEvents must exist before the adapter is attached and buildContent fills it; getCount
        // treats null as an empty grid.
        mEvents = new ArrayList<Event>();
        mContext = CCDirector.sharedDirector().getActivity();

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog)
            {
                SoundSystem.playSound(R.raw.mouse_click);
                // Stopping the executor ends the repeating refresh, which would otherwise keep
                // posting update() for a dismissed window.
                mExecutor.shutdownNow();
                EventsWindow.showed = false;
                EventsWindow.this.discard();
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

        final View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog().dismiss();
            }
        };

        Button closeButton = (Button)dialog().findViewById(R.id.button_close);
        closeButton.setOnClickListener(onClickListener);
        Button okButton = (Button)dialog().findViewById(R.id.button_ok);
        okButton.setOnClickListener(onClickListener);
        mGridView = (GridView)dialog().findViewById(R.id.gridView1);
        mAdapter = new GridViewAdapter();
        mGridView.setAdapter(mAdapter);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // Only the landscape layout acts on a tapped event; in portrait the tap closes
                // this window and opens the rotate hint instead.
                if ( orientation == Configuration.ORIENTATION_LANDSCAPE )
                {
                    onEvent(position);
                }
                else
                {
                    dialog().dismiss();
                    RotateHintWindow.show();
                }
            }
        });
        // Alpha 128 of 255 draws the grid background at about half opacity.
        mGridView.getBackground().setAlpha(128);

        // The first fill runs synchronously, so the grid has content when shown; scheduled
        // refreshes start one second later.
        buildContent();
        // refresh the event list and timers once per second
        mExecutor = new ScheduledThreadPoolExecutor(1);
        mExecutor.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                // The executor thread must not touch views, so update() is moved onto the
                // activity's UI thread.
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        update();
                    }
                });

            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
    }

    public EventsWindow()
    {
        super();
        createDialog();
    }

    /**
     * Rebuilding the list in place and notifying the adapter makes the grid call getView again,
     * which is how the timers tick each second.
     */
    private void update()
    {
        buildContent();
        mAdapter.notifyDataSetChanged();
    }

    private void buildContent()
    {
        ArrayList<Event> events = ServiceLocator.getEvents().eventsByStatus(Event.EVENT_STATUS_ACTIVE);
        // Epoch seconds, the same unit as timeEnd() in the check below.
        long currentTime = System.currentTimeMillis() / 1000;
        mEvents.clear();

        for (Event event : events)
        {
            // An active event stays only while it ends after now; e.g. timeEnd 1000 at current
            // time 1000 is dropped.
            if (event.displayable() && event.timeEnd() > currentTime)
            {
                mEvents.add(event);
            }
        }

        // Delayed-finish events are appended after the active ones without the displayable or
        // end-time checks, so they sit at the end of the grid.
        events = ServiceLocator.getEvents().eventsByStatus(Event.EVENT_STATUS_DELAYED_FINISH);
        for (Event event : events)
        {
            mEvents.add(event);
        }
    }

    private void onEvent(int position)
    {
        // Ignores a position beyond the current list, which can shrink on each rebuild.
        if (mEvents == null || position >= mEvents.size())
            return;

        // The window closes before the event's own action runs.
        dialog().dismiss();

        Event event = mEvents.get(position);
        if (event != null)
        {
            // The new flag is cleared once, and the notification is posted only then.
            if ( event.isNew() )
            {
                event.setIsNew(false);
                NotificationCenter.defaultCenter().postNotification("NotificationEventsChanged", null, null);
            }
            event.handler().iconAction();
        }
    }


    public class GridViewAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return mEvents == null ? 0 : mEvents.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {

            Event event = mEvents.get(position);

            // Recycled cells carry the event id as their tag; when it matches this position's
            // event, only the timer is refreshed, otherwise the cell is rebound in full: icon, new
            // badge and timer.
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.event_cell, parent, false);
            }
            else if (convertView.getTag().equals(event.eventId()))
            {
                final StrokedTextView timerTextView = (StrokedTextView)convertView.findViewById(R.id.timer_textView);
                setupEventTimer(event, timerTextView);

                return convertView;
            }

            // The tag lets the next getView call for this cell skip the full rebind when the event
            // is unchanged.
            convertView.setTag(event.eventId());

            final StrokedTextView timerTextView = (StrokedTextView)convertView.findViewById(R.id.timer_textView);
            ImageView image = (ImageView)convertView.findViewById(R.id.event_icon);

            Bitmap iconT = event.getIcon();
            if(iconT != null)
            {
                image.setImageBitmap(iconT);
            }

            ImageView newBadgeImage = (ImageView)convertView.findViewById(R.id.newBadgeImage);
            // GONE rather than INVISIBLE means a hidden badge takes no space in the cell.
            newBadgeImage.setVisibility(event.isNew() ? View.VISIBLE : View.GONE);

            setupEventTimer(event, timerTextView);

            return convertView;
        }

        private boolean iconExists(String name)
        {
            try
            {
                ServiceLocator.getContentService().getImage(name);
            }
            catch(Exception ex)
            {
                return false;
            }

            return true;
        }
    }

    private void setupEventTimer(Event event, StrokedTextView view)
    {
        if(event.isTimerDisplayable())
        {
            // Seconds left until the end; e.g. timeEnd 5000 at now 4700 gives 300, which
            // Helpers.timeStr formats.
            int timeLeft = (int) (event.timeEnd() - (System.currentTimeMillis() / 1000));

            view.setText(Helpers.timeStr(timeLeft, true));
            view.setVisibility(View.VISIBLE);
            // Delayed-finish events replace the countdown text with the short expired string, though the
            // timer view stays visible.
            if (event.status() == Event.EVENT_STATUS_DELAYED_FINISH) {
                view.setText(Game.getStringById("eventExpiredShort"));
            }
        }
        else
        {
            // Hiding is explicit because a recycled cell may still have the timer visible from an
            // earlier event.
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean canPortrait()
    {
        // Returning true allows the vertical layout, in which tapping an event closes this window
        // and shows the rotate hint.
        return true;
    }
}
