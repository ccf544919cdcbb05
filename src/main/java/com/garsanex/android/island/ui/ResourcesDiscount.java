/*
 * Shows a discount offer window built from a data map holding "title", "text" and a "packs" list.
 * Each pack map is wrapped in ResourcesDiscountPack, and its info becomes one clickable cell.
 * While open, the window listens for "ActionUpdateResourcesDiscountWindow" and rebuilds its cells
 * when the sender matches its event id, closing once the list is empty or missing. It also closes
 * on "NotifyRDWarehouseWindow". A static flag lets only one window be pending or open, and
 * dismissal removes both observers and clears it.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourcesDiscountPack;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class ResourcesDiscount extends WindowDialog {
	private Params mParams;
	/**
	 * Set in show before posting and cleared on dismiss or failed setup, so overlapping show calls
	 * are dropped.
	 */
	private static boolean showed = false;
	private NotificationObserver actionUpdateResourcesDiscountObserver;
	private NotificationObserver mWarehouseWindowOpenAfterBuy;
	/**
	 * Identifies which event this window belongs to; update notifications with a different sender
	 * id are ignored.
	 */
	private int mEventId = 0;

	public ResourcesDiscount(HashMap<String, Object> data, int _eventId){
		mParams = new Params(data, _eventId);

		createDialog();
	}

	/**
	 * Resets the flag so a failed setup does not block later windows.
	 */
	@Override
	public void initDialogFail(){
		super.initDialogFail();
		showed = false;
	}

	@Override
	public void createLandScapeDialog() {
		HashMap<String, Object> data = mParams.data;

		dialog().setContentView(R.layout.resources_discount);

		dialog().setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				appear();
			}
		});

		// Copied from Params before the observers are registered, since their callbacks compare
		// against it.
		mEventId = mParams.eventId;
		TextView textView1 = (TextView)dialog().findViewById(R.id.textView1);
		textView1.setText((String)data.get("title"));

		TextView discText = (TextView)dialog().findViewById(R.id.resDiscountText);
		discText.setText((String)data.get("text"));

		Button cancelBuy = (Button)dialog().findViewById(R.id.but_cancel);
		cancelBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionCancel();
			}
		});

		dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				showed = false;
				// Both the warehouse and the update observers are removed here.
				NotificationCenter.defaultCenter().removeObserver(mWarehouseWindowOpenAfterBuy);
				NotificationCenter.defaultCenter().removeObserver(actionUpdateResourcesDiscountObserver);
				discard();
			}
		});

		LinearLayout mInfoLayout = (LinearLayout)dialog().findViewById(R.id.linearLayout1);

		// A missing "packs" entry leaves the list empty; the window still shows.
		ArrayList<Object> list = (ArrayList<Object>)data.get("packs");

		if (list != null)
			for (int i = 0; i < list.size(); i++){
				HashMap<String, Object> packinfo = (HashMap<String, Object>) list.get(i);

				ResourcesDiscountPack pack = new ResourcesDiscountPack(packinfo);
				mInfoLayout.addView(getView(pack.getInfo()));
			}

		// The sender is read as an int event id and the info as the replacement data map passed to
		// updateData.
		actionUpdateResourcesDiscountObserver = new NotificationObserver("ActionUpdateResourcesDiscountWindow") {
			@Override
			public void onMessage(Object sender, Object info) {
				int eventId =  AndroidHelpers.getIntValue(sender);
				if (mEventId == eventId) {
					ResourcesDiscount.this.updateData(info);
				}
			}
		};
		NotificationCenter.defaultCenter().addObserver(actionUpdateResourcesDiscountObserver);

		// Any message on this name closes the window, whatever its sender or info.
		mWarehouseWindowOpenAfterBuy = new NotificationObserver("NotifyRDWarehouseWindow") {
			@Override
			public void onMessage(Object sender, Object info) {
				dialog().dismiss();
			}
		};
		NotificationCenter.defaultCenter().addObserver(mWarehouseWindowOpenAfterBuy);

		dialog().show();
	}

	/**
	 * Construction is posted to the OpenGL view so the dialog is built there rather than on the
	 * caller's thread.
	 */
	public static void show(final HashMap<String, Object> data, final int eventId) {
		if (showed) return;

		showed = true;

		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				new ResourcesDiscount(data, eventId);
			}
		});
	}

	/**
	 * Clears the cells and rebuilds them from the new "packs" list. An empty or missing list
	 * dismisses the window instead, which also removes the observers.
	 */
	private void updateData(Object data) {
		LinearLayout mInfoLayout = (LinearLayout)dialog().findViewById(R.id.linearLayout1);
		mInfoLayout.removeAllViews();

		ArrayList<Object> list = (ArrayList<Object>)(((HashMap<String, Object>) data).get("packs"));
		if (list != null)
			if (list.size() == 0)
				dialog().dismiss();
			else
				for (int i = 0; i < list.size(); i++){
					HashMap<String, Object> packinfo = (HashMap<String, Object>) list.get(i);

					ResourcesDiscountPack pack = new ResourcesDiscountPack(packinfo);
					mInfoLayout.addView(getView(pack.getInfo()));
				}
		else
			dialog().dismiss();
	}

	/**
	 * Builds one cell showing the pack's icon, its caption, a fixed buy label and an "x" plus
	 * count badge; tapping the cell opens that pack's detail window.
	 */
	private View getView(final HashMap<String, Object> packinfo){
		LayoutInflater li = (LayoutInflater)CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout cell = (RelativeLayout)li.inflate(R.layout.disc_new_cell, null, false);

		cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				actionTest(packinfo);
			}
		});

		ImageView icon = (ImageView)cell.findViewById(R.id.image);
		try {
			// Icons are loaded from the "xmas/" folder; a load failure is logged and the cell
			// keeps its default image.
			Bitmap bm = ServiceLocator.getContentService().getImage("xmas/" + packinfo.get("icon"));
			icon.setImageBitmap(bm);
		} catch (Exception e){
			Log.e("ResourcesDiscount", "icon lost: xmas/" + packinfo.get("icon"));
		}

		((TextView)cell.findViewById(R.id.label_name)).setText((String)packinfo.get("caption"));
		((TextView)cell.findViewById(R.id.label_price)).setText(R.string.buttonBuyText);
		StrokedTextView count = (StrokedTextView) cell.findViewById(R.id.item_count);

		count.setVisibility(View.VISIBLE);
		count.setText("x" + packinfo.get("count"));

		return cell;
	}

	public void actionCancel()
	{
		SoundSystem.playSound(R.raw.mouse_click);
		dialog().dismiss();
	}

	/**
	 * Passes this window's event id along with the pack info so the detail window can be tied to
	 * the same event.
	 */
	public void actionTest(final HashMap<String, Object> data) {
		ResorcesDiscountPackInfo.show(data,false,null,null,mEventId);
	}

	/**
	 * Holds the constructor arguments until createLandScapeDialog reads them.
	 */
	private class Params {
		public HashMap<String, Object> data;
		public int eventId;
		public Params(HashMap<String, Object> _data, int _eventId){ eventId = _eventId; data = _data;}
	}

}
