/*
 * Shows a dialog with a grid of saved-game cells, each filled from a map of string keys, plus an
 * optional trailing cell that asks for remote saves. The constructor stores its arguments in a
 * Params holder and calls createDialog. createLandScapeDialog later copies them into the fields
 * that the adapter and the click listener read, so the grid reflects mCellList and
 * mNeedDownloadPane as of that call or of the latest setInfo. Tapping a save asks for confirmation
 * before passing its index to the delegate, while tapping the trailing cell passes straight
 * through. On dismissal the static showed flag is cleared and the delegate's onCancel runs on the
 * OpenGL thread.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class RestoreWindow extends WindowDialog {


    /**
     * Replaced by a fresh adapter in createLandScapeDialog, so setInfo only refreshes the grid
     * once that method has run.
     */
    GridViewAdapter mAdapter = new GridViewAdapter(CCDirector.sharedDirector().getActivity());
    private RestoreWindowDelegate mDelegate;
    /**
     * Save maps read by both the adapter and the click listener; a null list counts as zero saves.
     */
    private ArrayList<HashMap<String, Object>> mCellList;
    /**
     * When true, one extra cell sits right after the saves, at an index equal to the save count.
     */
    private boolean mNeedDownloadPane;
    /**
     * Keeps the constructor arguments until createLandScapeDialog copies them into the working
     * fields.
     */
    private Params mParams;

    public RestoreWindow(ArrayList<HashMap<String, Object>> savesInfo, RestoreWindowDelegate delegate, boolean needDownloadPane, String title) {

        mParams = new Params(savesInfo,delegate,needDownloadPane, title);

        createDialog();
    }

    // Returns the value as text; missing or unsupported values give an empty string.
    private String getStringValue(HashMap<String, Object> save, String key) {
            Object tmp = save.get(key);
            if (tmp == null)
                return "";
            // A Long 42 gives "42"; any other type, such as a Double, falls through to an empty
            // string.
            if (tmp instanceof Integer)
                return String.valueOf((Integer) tmp);
            else if (tmp instanceof Long)
                return String.valueOf((Long) tmp);
            else if (tmp instanceof String)
                return (String) tmp;
            return "";
    }


    /**
     * Swaps in the list by reference together with the pane flag, then makes the grid re-query
     * getCount and getView.
     */
    public void setInfo(ArrayList<HashMap<String,Object>> savesInfo, boolean needDownloadPane) {

        mCellList = savesInfo;
        mNeedDownloadPane = needDownloadPane;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Static, so it is shared by every instance; it is reset here on init failure and, on the
     * OpenGL thread, on dismiss.
     */
    public static boolean showed = false;

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.restore_view);

        mDelegate = mParams.delegate;
        mNeedDownloadPane = mParams.needDownloadPane;

        GridView view = (GridView) dialog().findViewById(R.id.gridView);
        mAdapter = new GridViewAdapter(CCDirector.sharedDirector().getActivity());
        view.setAdapter(mAdapter);
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // With 3 saves and the pane on, positions 0–2 ask to load a save and position 3
                // loads remotes.
                int saveCount = mCellList == null ? 0 : mCellList.size();
                if (mNeedDownloadPane && position == saveCount)
                    onLoadRemotes();
                else
                    onLoadSave(position);


            }
        });

        // The adapter reads mCellList only inside getCount and getView, so assigning it after the
        // adapter is attached still fills the grid.
        mCellList = mParams.savesInfo;

        ((TextView) dialog().findViewById(R.id.textView1)).setText(mParams.title);

        ((Button) dialog().findViewById(R.id.but_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling runs the cancel listener and then the dismiss listener, so the close
                // button both plays the click sound and notifies the delegate.
                dialog().cancel();
            }
        });

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                // The flag reset and the delegate callback are queued to the GL thread, while
                // discard runs at once on the UI thread.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        showed = false;
                        if (mDelegate != null)
                            mDelegate.onCancel();
                    }
                });
                discard();
            }
        });

        dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                // Cancel only plays the click sound; the delegate's onCancel comes from the
                // dismiss listener that follows.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        actionClose();
                    }
                });
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        dialog().show();
    }

    public void setDelegate(RestoreWindowDelegate delegate) {
        mDelegate = delegate;
    }

    public void dismissWindow(){
        dialog().dismiss();
    }
    /**
     * Only plays the click sound; closing the dialog is left to the cancel and dismiss path.
     */
    private void actionClose() {
        SoundSystem.playSound(R.raw.mouse_click);
    }

    public class GridViewAdapter extends BaseAdapter {

        private Context mContext;

        public GridViewAdapter(Context context) {
            super();
            mContext = context;
        }

        @Override
        public int getCount() {
            // A null list with the pane on gives 1, a single remote-saves cell.
            int count = mCellList == null ? 0 : mCellList.size();
            if (mNeedDownloadPane)
                count++;
            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }


        HashMap<Integer, SoftReference<Bitmap>> imageSoftCache = new HashMap<Integer, SoftReference<Bitmap>>();


        public void clearImageCache() {
            imageSoftCache.clear();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views may come from either kind of cell, so every visibility below is set
            // explicitly for both cases.
            View view = convertView;
            if (view == null) {
                LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = li.inflate(R.layout.restore_cell, parent, false);
            }

            // The cell after the last save is the "load remote saves" pane
            int saveCount = mCellList == null ? 0 : mCellList.size();
            boolean download = mNeedDownloadPane && (position == saveCount);
            view.findViewById(R.id.layout_xp).setVisibility(download ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.layout_like).setVisibility(download ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.layout_money1).setVisibility(download ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.layout_money2).setVisibility(download ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.timestamp).setVisibility(download ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.loadRemotes_text).setVisibility(download ? View.VISIBLE : View.GONE);

            if (download) {

                view.findViewById(R.id.remotes_text).setVisibility(View.VISIBLE);

                return view;
            } else {
                view.findViewById(R.id.remotes_text).setVisibility(View.GONE);
            }

            TextView textXp = (TextView) view.findViewById(R.id.text_xp);
            TextView textLevel = (TextView) view.findViewById(R.id.text_level);
            TextView textMoney1 = (TextView) view.findViewById(R.id.text_money1);
            TextView textMoney2 = (TextView) view.findViewById(R.id.text_money2);
            TextView textTimestamp = (TextView) view.findViewById(R.id.timestamp);

            // Safe to index here because the download cell returned above, so position is below
            // the save count.
            HashMap<String, Object> save = mCellList.get(position);
            long timeL = 0;
            try {
                // The date is stored in seconds and multiplied to milliseconds, so "5" becomes
                // 5000; a missing or non-numeric value is caught and leaves time 0.
                timeL = Long.parseLong(getStringValue(save, "date"))*1000;
            } catch (Exception e) {
            }
            Date d = new Date(timeL);

            textTimestamp.setText(d.toLocaleString());

            int xp = 0;


            String exp = getStringValue(save, "exp");
            // getStringValue never returns null, so only the empty check matters; an empty value
            // shows "0" and leaves xp at 0 for the level fallback.
            if (exp != null && exp.length() > 0) {
                try {
                    xp = Integer.parseInt(exp);
                } catch (NumberFormatException e) {
                    xp = 0;
                }
                textXp.setText(Helpers.xpStr(xp));
            } else {
                textXp.setText("0");
            }

            String level = getStringValue(save, "level");
            // Without a stored level, it is derived from the xp parsed above through the profile
            // state.
            if (level.length() != 0) {
                textLevel.setText(level);
            } else {
                textLevel.setText(String.valueOf(ServiceLocator.getProfileState().expToLevel(xp)));
            }

            String money1 = getStringValue(save, "money1");
            // An unparsable amount is shown as a formatted 0, whereas a missing one shows a plain
            // "0".
            if (money1 != null && money1.length() > 0) {
                long m1 = 0;
                try {
                    m1 = Long.valueOf(money1);
                } catch (NumberFormatException e) {
                    m1 = 0;
                }
                textMoney1.setText(Helpers.formatBigNumber(m1));
            } else { 
                textMoney1.setText("0");
            }

            String money2 = getStringValue(save, "money2");
            // Shown as the raw text, empty when the key is missing.
            textMoney2.setText(money2);

            return view;
        }
    }

    /**
     * Does nothing without a delegate; "Yes" passes the position on, and "No" has no listener, so
     * it only closes the alert and leaves this window open.
     */
    private void onLoadSave(final int position) {

        if (mDelegate != null) {
            Resources resources = CCDirector.sharedDirector().getActivity().getResources();

            AlertLayer.showAlert(resources.getString(R.string.infoTitleText),
                    resources.getString(R.string.confirmLoadText),
                    resources.getString(R.string.buttonYesText),
                    new AlertLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                            mDelegate.onLoadSave(position);

                        }
                    },
                    resources.getString(R.string.buttonNoText), null);
        }

    }

    /**
     * Remote loading is passed on without a confirmation alert.
     */
    private void onLoadRemotes() {
        if (mDelegate != null)
            mDelegate.onLoadRemotes();

    }

    public interface RestoreWindowDelegate {
        void onLoadSave(int position);

        void onLoadRemotes();

        void onCancel();
    }

    /**
     * Holds the constructor arguments until the dialog content is built.
     */
    private class Params {
        public ArrayList<HashMap<String, Object>> savesInfo;
        public boolean needDownloadPane;
        public RestoreWindowDelegate delegate;
        public String title;

        public Params(ArrayList<HashMap<String, Object>> savesInfo, RestoreWindowDelegate delegate,boolean needDownloadPane, String title) {
            this.savesInfo = savesInfo;
            this.delegate = delegate;
            this.needDownloadPane = needDownloadPane;
            this.title = title;
        }
    }
}
