/*
 * Shows a modal grid of every building key from the buildings config plist, sorted by caption,
 * while cocos2d touch dispatch is disabled and the director is paused. showWindow keeps to one
 * window through the static showed flag and posts construction to the OpenGL view. Tapping a cell
 * dismisses the grid and opens that building's info window. The close button cancels the dialog,
 * which posts the "ActionHideShop" notification. Every dismissal queues onDialogDismiss to the GL
 * thread, which re-enables touches, saves the scroll position, resumes the director and discards
 * the window.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.CheckFileSum;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.utils.PlistParser;

public class CheatShopWindow extends WindowDialog {
	
/**
 * First visible grid position, saved on dismissal and restored on the next open. It is static so
 * it outlives each window.
 */
private static int activePosition = 0;
/**
 * Set in showWindow and cleared in onDialogDismiss, so repeated opens are ignored until the window
 * is gone.
 */
private static boolean showed = false;

/**
 * Building keys from the plist, sorted by caption. The adapter and the click listener both index
 * into it by grid position.
 */
private ArrayList<String> mItems = new ArrayList<String>();

public class GridViewAdapter extends BaseAdapter {

    private Context mContext;
    HashMap<Integer, SoftReference<Bitmap>> imageSoftCache = new HashMap<Integer, SoftReference<Bitmap>>();

    public GridViewAdapter(Context context) {
        mContext = context;
    }

    /**
     * getItem and getItemId return only null and 0, so the click listener looks items up by
     * position in mItems.
     */
    public int getCount() {
        return mItems.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public void clearImageCache() {
        imageSoftCache.clear();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled view when one is given and inflates a cell only when there is none.
        if(convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.shop_cell, parent, false);
        }

        TextView textView_name = (TextView)convertView.findViewById(R.id.label_name);
        ImageView imageView = (ImageView)convertView.findViewById(R.id.image);
        ImageView imageLeftTop =  (ImageView)convertView.findViewById(R.id.image_left_top_corner);
        ImageView imageRightBottom =  (ImageView)convertView.findViewById(R.id.image_right_bottom_corner);
        ImageView imageViewIcon =  (ImageView)convertView.findViewById(R.id.newBuildingIcon);
        // The icon and corner overlays are hidden on every bind, so a recycled cell never keeps
        // another item's markers.
        imageViewIcon.setVisibility(View.INVISIBLE);

        imageLeftTop.setVisibility(View.INVISIBLE);
        imageRightBottom.setVisibility(View.INVISIBLE);

        String building = mItems.get(position);
        String buildingName = Game.getStringById(building);
        // The checks run in order, so a key containing both "13" and "14" gets only "_13" appended
        // to its caption.
        if (building.contains("13")) {
            buildingName += "_13";
        }
        else if (building.contains("14")) {
            buildingName += "_14";
        }
        else if (building.contains("15")) {
            buildingName += "_15";
        }

        // The cell icon comes from the "icon" entry of the building's object info, not from the
        // key itself.
        Bitmap b = AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon((String)ServiceLocator.getMapObjectInfo().info(building).get("icon")));
        imageView.setImageBitmap(b);
        textView_name.setText(buildingName);

        return convertView;
    }
}
GridViewAdapter mAdapter;
GridView mGridView;

private CheatShopWindow() {
    createDialog();
}

public static void showWindow()
{
    // A second call while the window is open returns before touches or the director are touched,
    // so the pause is never applied twice.
    if(showed)
        return;

    showed = true;

    // отгружаем все тачи
    CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
    // Touch input is turned off and the director paused before the window exists; onDialogDismiss
    // undoes both.
    CCDirector.sharedDirector().pause();

    CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
        public void run() { new CheatShopWindow(); }
    });
}

private	void onDialogDismiss(){
    // Touches are re-enabled before the showed check, so input comes back even on a repeated call.
    // The rest runs only once per open.
    CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
    if(!showed)
        return;

    showed = false;
    // Saves the scroll position before discard so the next open can restore it with setSelection.
    activePosition = mGridView.getFirstVisiblePosition();

    CCDirector.sharedDirector().resume();

    discard();
}

    @Override
    public void createLandScapeDialog() {
        // Only the keys of the top-level dictionary are used; their values are ignored here.
        CheckFileSum itemList = new CheckFileSum ("config/map1_buildings.plist", 0);
        InputStream xml = itemList.getInputStream();
        HashMap<String,Object> cfg = PlistParser.parse(xml);

        Iterator entries = cfg.entrySet().iterator();
        while (entries.hasNext()) {
        	Map.Entry thisEntry = (Map.Entry) entries.next();
        	String key = (String)thisEntry.getKey();
            mItems.add(key);
        }

        // Sorts case-insensitively by caption, looking up the caption for both keys on every
        // comparison.
        Collections.sort(mItems, new Comparator<String>() {
            public int compare(String s1, String s2) {
                String caption1 = Game.getStringById(s1);
                String caption2 = Game.getStringById(s2);
                return caption1.compareToIgnoreCase(caption2);
            }
        });

        dialog().setContentView(R.layout.shop_view);

        RadioGroup group = (RadioGroup)dialog().findViewById(R.id.tabs);
        group.setVisibility(View.INVISIBLE);

        mGridView = (GridView) dialog().findViewById(R.id.gridview);
        mAdapter = new GridViewAdapter(CCDirector.sharedDirector().getActivity());
        mGridView.setAdapter(mAdapter);
        // Restores the position saved when the previous window was dismissed.
        mGridView.setSelection(activePosition);

        AdapterView.OnItemClickListener listener_click = (new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v,
                                    final int position, long id) {
                // The tap is queued to the GL thread, where the grid is dismissed and the info
                // window opens for the key at that position.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    public void run() {
                        WDDismissDialog();
                        InfoWindow.show(mItems.get(position));
                    }});
            }
        });

        mGridView.setOnItemClickListener(listener_click);

        TextView isEmpty =(TextView)dialog().findViewById(R.id.is_empty);
        // The empty label shows only when the plist yielded no keys.
        if (mItems ==null || mItems.size() == 0)
                isEmpty.setVisibility(View.VISIBLE);
        else
                isEmpty.setVisibility(View.GONE);

        Button closeButton = (Button)dialog().findViewById(R.id.but_close);
        closeButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel runs the cancel listener and then dismisses the dialog, so both
                // actionClose and onDialogDismiss run.
                dialog().cancel();
            }
        });

        // Every dismissal path ends here. The cleanup is queued to the GL thread rather than run
        // on the dialog's thread.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    public void run() { onDialogDismiss(); }});
            }
        });

        dialog().setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface arg0) {
                // The cancel handling is queued to the GL thread, like the dismiss handling.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    public void run() { actionClose(); }});
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        WDShowDialog();
    }

    /**
     * Plays the click sound and posts "ActionHideShop" with no sender or payload. Closing the
     * dialog itself is left to the dismissal that follows the cancel.
     */
    private void actionClose()
    {
        SoundSystem.playSound(R.raw.mouse_click);
        NotificationCenter.defaultCenter().postNotification("ActionHideShop", null, null);
    }

}
