/*
 * Shows one blueprint's parts in a dialog and lets the player buy the parts they lack with money2
 * or open the building's info window. The static show methods store the name, mode and lock flag
 * in static fields, choose the part list for the mode, and post construction of the window to the
 * UI thread. The constructor keeps its arguments in Params, which createLandScapeDialog reads to
 * inflate the layout, work out prices, wire the buttons and draw the parts through
 * updateBlueprints. After a confirmed purchase, update redraws the parts, recomputes prices and
 * button visibility, and posts NotifyBlueprintBought. The static fields are shared, so the most
 * recent showWindow call sets the name and mode that every instance reads.
 */
package com.garsanex.android.island.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.BlueprintsManager;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.blueprints.BlueprintPart;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class BlueprintWindow extends WindowDialog
{
	/**
	 * Read by createLandScapeDialog, updateBlueprints, setupButtonsVisibility and actionBuild long
	 * after showWindow returns, so a later showWindow call changes it for any window still open.
	 */
	private static BlueprintWindowMode _blueprintWindowMode;
	/**
	 * Passed on only in actionBuild, where it picks the InfoWindow.showWithLockBlueprintBuy
	 * variants over InfoWindow.show.
	 */
	private static boolean mLockBlueprintBuy;
	/**
	 * Blueprint key used in image paths, in every manager lookup, and in the special cases for
	 * "wonder", "quantum_generator" and "mario".
	 */
	private static String _name;
	/**
	 * Its handler dismisses the dialog when a NotifyBlueprintBought message reaches it, and update
	 * posts that message after each purchase.
	 */
	private NotificationObserver notifyBlueprintBuild;

	/**
	 * Chooses which parts showWindow collects and whether each counter shows its own stored count
	 * or the one count passed in.
	 */
	public enum BlueprintWindowMode
	{
		/**
		 * Shows every part returned by getAllBlueprintByParentName, and each counter reads its own
		 * value from getPrintCount.
		 */
		AVAILABLE_PARTS,
		CERTAIN_PART,	  //показать детали с конкретным номером
		/**
		 * No branch in showWindow handles this mode, so it takes the final else: a null pack and
		 * count 0, which draws only the background.
		 */
		RANDOM_PART,
		WHOLE_BLUEPRINT	  //показать все детали чертежа
	}

	/**
	 * Opens in AVAILABLE_PARTS mode, so the part number and count are ignored.
	 */
	public static void showWindow(String name)
	{
		showWindow(name, BlueprintWindowMode.AVAILABLE_PARTS, 0, 0, false);
	}

	/**
	 * Shows one part number with a fixed counter value and leaves buying unlocked.
	 */
	public static void showBlueprintPart(String name, int number, int count)
	{
		showWindow(name, BlueprintWindowMode.CERTAIN_PART, number, count, false);
	}

	public static void showBlueprintPart(String name, int number, int count, boolean isLockBlueprintBuy)
	{
		showWindow(name, BlueprintWindowMode.CERTAIN_PART, number, count, isLockBlueprintBuy);
	}

	/**
	 * Shows every part of the blueprint, each labelled with the same count.
	 */
	public static void showWholeBlueprint(String name, int count)
	{
		showWindow(name, BlueprintWindowMode.WHOLE_BLUEPRINT, 0, count, false);
	}

	public static void showWholeBlueprint(String name, int count, boolean isLockBlueprintBuy)
	{
		showWindow(name, BlueprintWindowMode.WHOLE_BLUEPRINT, 0, count, isLockBlueprintBuy);
	}

	/**
	 * Every other show method funnels into this one. Example: showBlueprintPart("x", 3, 2) builds
	 * a one-item pack holding part 3 of "x", and that part's counter reads "x2". CERTAIN_PART with
	 * partNumber 0 or less falls through to the else branch, giving a null pack.
	 */
	public static void showWindow(String name, BlueprintWindowMode mode, int partNumber, int count, boolean isLockBlueprintBuy)
	{
		_name = name;
		_blueprintWindowMode = mode;
		mLockBlueprintBuy = isLockBlueprintBuy;

		// Fetched on the calling thread and captured by the Runnable; the build button later reads
		// its "building" key.
		final HashMap<String, Object> blueprint = ServiceLocator.getProfileState().getBlueprintManager().getBlueprint(name);
		final ArrayList<BlueprintPart> blueprintsPack;

		if (BlueprintWindowMode.CERTAIN_PART.equals(_blueprintWindowMode) && partNumber > 0)
		{
			blueprintsPack = new ArrayList<>();
			blueprintsPack.add(new BlueprintPart(name, partNumber));
		}
		else if (BlueprintWindowMode.WHOLE_BLUEPRINT.equals(_blueprintWindowMode))
		{
			blueprintsPack = ServiceLocator.getProfileState().getBlueprintManager().getBlueprintParts(name);
		}
		else if (BlueprintWindowMode.AVAILABLE_PARTS.equals(_blueprintWindowMode))
		{
			blueprintsPack = ServiceLocator.getProfileState().getBlueprintManager().getAllBlueprintByParentName(name);
			// Zeroed because updateBlueprints replaces the count per part in this mode.
			count = 0;
		}
		else
		{
			blueprintsPack = null;
			count = 0;
		}
		// Copied into a final local so the anonymous Runnable can capture it.
		final int instanceCount = count;

		// View.post runs the Runnable on the UI thread, where the dialog's views have to be
		// created.
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
		{
			@Override
			public void run()
			{
				new BlueprintWindow(blueprint, blueprintsPack, instanceCount);
			}
		});
	}

	private Params mParams;

	/**
	 * Only stores the arguments for createLandScapeDialog and then calls createDialog.
	 */
	public BlueprintWindow(final HashMap<String, Object> blueprint, final ArrayList<BlueprintPart> blueprintsPack, int count)
	{
		mParams = new Params(blueprint, blueprintsPack, count);

		createDialog();
	}

	@Override
	public void createLandScapeDialog()
	{
		final HashMap<String, Object> blueprint = mParams.blueprint;
		final ArrayList<BlueprintPart> blueprintsPack = mParams.blueprintsPack;
		int count = mParams.count;

		dialog().setContentView(R.layout.blueprint_view);

		ww_bottom_layer = (RelativeLayout) dialog().findViewById(R.id.ww_bottom);
		bottom_layer_buy_all = (RelativeLayout) dialog().findViewById(R.id.RelativeLayout02);

		RelativeLayout r3 = (RelativeLayout) dialog().findViewById(R.id.RelativeLayout03);

			// Price of buying everything is money2 per entry times the entries in partYouHavent;
			// for example, money2 50 with 3 entries gives priceAll 150.
			partYouHavent = ServiceLocator.getProfileState().getBlueprintManager().partYouHavent(BlueprintWindow._name);

			HashMap<String, Object> bPlan = ServiceLocator.getProfileState().getBlueprintManager().getBlueprint(BlueprintWindow._name);

			// A blueprint with no "money2" key costs 0, so setupButtonsVisibility hides the buy
			// panels while parts remain.
			if (!bPlan.containsKey("money2"))
				priceByOne = 0;
			else
				priceByOne = (Integer) bPlan.get("money2");

			priceAll = priceByOne * partYouHavent.size();

			// "wonder" gets the ww_bottom panel with separate buy-one and buy-all buttons; every
			// other name uses RelativeLayout03.
			if (BlueprintWindow._name.equals("wonder")) {
				ww_bottom_layer.setVisibility(View.VISIBLE);
				r3.setVisibility(View.GONE);
			} else {
				ww_bottom_layer.setVisibility(View.GONE);
				r3.setVisibility(View.VISIBLE);
			}

		TextView titleLbl = (TextView)dialog().findViewById(R.id.title);
		titleLbl.setText(String.format(CCDirector.sharedDirector().getActivity().getResources().getString(R.string.blueprintWithNameText),
				ServiceLocator.getProfileState().getBlueprintManager().getBlueprintName(_name)));


		// The close click is queued onto the OpenGL thread, where actionClose plays the click
		// sound and dismisses.
		Button closeBtn = (Button)dialog().findViewById(R.id.but_close);
		closeBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
				{
					@Override
					public void run()
					{
						actionClose();
					}
				});
			}
		});

		Button buildBtn = (Button)dialog().findViewById(R.id.Button02);
		// Shows the "about building" label while entries remain or in any mode other than
		// AVAILABLE_PARTS; the build label appears only in AVAILABLE_PARTS with nothing left to
		// buy.
		if ((partYouHavent.size()>0) || (!BlueprintWindowMode.AVAILABLE_PARTS.equals(_blueprintWindowMode))) {
			buildBtn.setText(Game.getStringById(R.string.about_building_text));
		}
		else {
			buildBtn.setText(Game.getStringById("buttonBuildText"));
		}
		// Does nothing when the blueprint map has no "building" key; otherwise it passes the
		// building name to actionBuild.
		buildBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (!blueprint.containsKey("building"))
					return;

				String name = (String) blueprint.get("building");
				actionBuild(name);
			}
		});


		// updateBlueprints refreshes partYouHavent itself, so the prices are worked out again
		// below from that fresh list.
		updateBlueprints(blueprint, blueprintsPack, count);

			partYouHavent = ServiceLocator.getProfileState().getBlueprintManager().partYouHavent(BlueprintWindow._name);

			bPlan = ServiceLocator.getProfileState().getBlueprintManager().getBlueprint(BlueprintWindow._name);

			if (!bPlan.containsKey("money2"))
				priceByOne = 0;
			else
				priceByOne = (Integer) bPlan.get("money2");

			priceAll = priceByOne * partYouHavent.size();

		TextView buyAllBtnTxt = (TextView) dialog().findViewById(R.id.TextView01);
		TextView ww_buyAllBtnTxt = (TextView) dialog().findViewById(R.id.ww_buyAll_txt);
		TextView ww_buyOneBtnTxt = (TextView) dialog().findViewById(R.id.ww_buyOne_txt);

		// The three button labels are the localized prefix followed by the price, such as the
		// buy-all prefix plus " 150".
		buyAllBtnTxt.setText(CCDirector.sharedDirector().getActivity().getString(R.string.buyAllBy) + " " + String.valueOf(priceAll));
		ww_buyAllBtnTxt.setText(CCDirector.sharedDirector().getActivity().getString(R.string.buyAllBy) + " " + String.valueOf(priceAll));
		ww_buyOneBtnTxt.setText(CCDirector.sharedDirector().getActivity().getString(R.string.buyOneBy) + " " + String.valueOf(priceByOne));

		Button buyAllBtn = (Button) dialog().findViewById(R.id.Button01);
		Button ww_buyAllBtn = (Button) dialog().findViewById(R.id.ww_buyAll_btn);
		Button ww_buyOneBtn = (Button) dialog().findViewById(R.id.ww_buyOne_btn);

		// Must run after the prices and partYouHavent are set, because it reads both.
		setupButtonsVisibility();

		/// при нажатии на кнопку Купить все детали
		buyAllBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				actionBuyAll(blueprint, blueprintsPack);
			}
		});
		ww_buyAllBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				actionBuyAll(blueprint, blueprintsPack);
			}
		});

		ww_buyOneBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				actionBuyOne(blueprint, blueprintsPack);
			}
		});


		// The observer is created only after the dialog is shown.
		dialog().show();

		notifyBlueprintBuild = new NotificationObserver("NotifyBlueprintBought") {
			@Override
			public void onMessage(Object target, Object arg) {
				dialog().dismiss();
			}
		};
	}

	/**
	 * Apart from the "mario" branch, this only hides views, so a panel hidden once stays hidden
	 * when update calls this again.
	 */
	protected void setupButtonsVisibility()
	{
		// A positive total, or nothing left to buy, leaves both panels untouched; a zero total
		// with parts still missing hides both the buy-all panel and the wonder panel.
		if ((priceAll > 0) || partYouHavent.size() == 0) {

		}
		else {
			dialog().findViewById(R.id.RelativeLayout02).setVisibility(View.GONE);     /// скрываем кнопки покупки, если цена нулевая, а детали еще остались
			dialog().findViewById(R.id.ww_bottom_panel).setVisibility(View.GONE);
		}

		// The plain buy-all panel is offered only in AVAILABLE_PARTS mode and only while entries
		// remain.
		if(partYouHavent.size() == 0 || !BlueprintWindowMode.AVAILABLE_PARTS.equals(BlueprintWindow._blueprintWindowMode)) {
			dialog().findViewById(R.id.RelativeLayout02).setVisibility(View.GONE);
		}


		// The wonder panel is hidden once its total reaches 0, for example after every part has
		// been bought.
		if(BlueprintWindow._name.equals("wonder")) {
			if(priceAll <= 0) {
				dialog().findViewById(R.id.ww_bottom).setVisibility(View.GONE);
			}
		}

		// This blueprint never offers the plain buy-all panel, and the view's click listener is
		// cleared as well.
		if(BlueprintWindow._name.equals("quantum_generator")) {
			dialog().findViewById(R.id.RelativeLayout02).setVisibility(View.GONE);
			dialog().findViewById(R.id.RelativeLayout02).setOnClickListener(null);
		}
		// For this blueprint, RelativeLayout01 is hidden while entries remain and shown again once
		// none are left.
		if(BlueprintWindow._name.equals("mario")) {
			if (partYouHavent.size() > 0) {
				dialog().findViewById(R.id.RelativeLayout01).setVisibility(View.GONE);
				dialog().findViewById(R.id.RelativeLayout01).setOnClickListener(null);
			}
			else {
				dialog().findViewById(R.id.RelativeLayout01).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Reassigned from the manager on every refresh; both buy actions read it when they run and
	 * when the purchase is confirmed.
	 */
	private ArrayList<Integer> partYouHavent = new ArrayList<>();
	int priceAll = 0;
	int priceByOne = 0;
	private RelativeLayout bottom_layer_buy_all;
	private RelativeLayout ww_bottom_layer;

	/**
	 * Redraws the part images in relativeLayout2 and adds counter labels to info_layout. Each part
	 * is placed at its offset from part 1 of the first pack entry's blueprint, scaled by screen
	 * density.
	 */
	public void updateBlueprints(HashMap<String, Object> blueprint, ArrayList<BlueprintPart> blueprintsPack, int count)
	{
		RelativeLayout rl = (RelativeLayout)dialog().findViewById(R.id.relativeLayout2);
		RelativeLayout rl1 = (RelativeLayout)dialog().findViewById(R.id.info_layout);

		// Refreshed here so that callers reading it right after this call see the current state.
		partYouHavent = ServiceLocator.getProfileState().getBlueprintManager().partYouHavent(_name);

		// Clearing first means a redraw after a purchase replaces the old images rather than
		// stacking new ones on top.
		rl.removeAllViews();

		Bitmap bmp = null;
		try
		{
			// A missing background image is only logged, and the window still builds.
			bmp = ServiceLocator.getContentService().getImage("icons/resources/blueprint/"+_name+"_back.png");
			BitmapDrawable bmpDrawable = new BitmapDrawable(bmp);
			rl.setBackgroundDrawable(bmpDrawable);
		}
		catch (Exception e)
		{
			Log.e("BlueprintWindow", "icon lost");
		}

		// Design positions are in density-independent units; with density 2, an offset of (30, 10)
		// becomes margins of (60, 20) pixels.
		float scale = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

		// The loop below walks this returned list, not the pack passed in.
		ArrayList<BlueprintPart> newBlueprintList = BlueprintsManager.getBlueprintPartNoRepeate(blueprintsPack);

		// With no pack, or an empty returned list, only the background is shown and no counters
		// are added.
		if ((blueprintsPack == null) || (newBlueprintList.size() <= 0))
			return;

		ImageView[] itemPart = new ImageView[blueprintsPack.size()];
		// The anchor is part number 1 of the first entry's blueprint, and every image offset is
		// measured from it.
		String blueName = blueprintsPack.get(0).getBlueprintName();

		Point ppoint = ServiceLocator.getProfileState().getBlueprintManager().getPosition(blueName, 1);

		for (int i = 0; i < newBlueprintList.size(); i++)
		{
			itemPart[i] = new ImageView(CCDirector.sharedDirector().getActivity());

			try
			{
				String partNumber = String.valueOf(newBlueprintList.get(i).getNumber());
				bmp = ServiceLocator.getContentService().getImage("icons/resources/blueprint/"+_name+"_part_"+partNumber+".png");

				// Bitmaps are rescaled only when density differs from 1 by more than 0.01; at
				// density 1.5, a 100-pixel-wide part becomes 150 pixels wide.
				if (Math.abs(scale-1) > 0.01)
					bmp = Bitmap.createScaledBitmap(bmp, (int)(scale*bmp.getWidth()), (int)(scale*bmp.getHeight()), true);

				itemPart[i].setImageBitmap(bmp);
			}
			catch (Exception e)
			{
				Log.e("BlueprintWindow", "icon lost");
			}

			String blueName2 = newBlueprintList.get(i).getBlueprintName();
			int number = newBlueprintList.get(i).getNumber();
			Point pp2 = ServiceLocator.getProfileState().getBlueprintManager().getPosition(blueName2, number);

			// Example: part at (120, 40) and anchor at (100, 30) at density 1 give margins (20,
			// 10).
			int x = (int)((pp2.x-ppoint.x)*scale);
			int y = (int)((pp2.y-ppoint.y)*scale);

			ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.setMargins(x, y, 0, 0);
			itemPart[i].setLayoutParams(lp);
			itemPart[i].setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			// Built from the margin params so that the computed margins carry over into the
			// RelativeLayout params.
			RelativeLayout.LayoutParams relLayPar = new RelativeLayout.LayoutParams(lp);
			rl.addView(itemPart[i], relLayPar);

			// Counter positions are absolute, not relative to the anchor, and are scaled by
			// density the same way.
			Point pp = ServiceLocator.getProfileState().getBlueprintManager().getCounterPosition(blueName2, number);
			StrokedTextView counter = new StrokedTextView(CCDirector.sharedDirector().getActivity());
			counter.setIsStroked(true);
			counter.setStrokeWidth(4);
			Typeface typeface = counter.getTypeface();
			counter.setTextColor(Color.argb(255, 255,255,0));
			counter.setStrokedColor(0x73, 0x36, 0x00);
			counter.setTextSize(20);
			typeface = Typeface.create(typeface, Typeface.BOLD);
			counter.setTypeface(typeface);

			// In AVAILABLE_PARTS each counter shows that part's own stored count; in the other
			// modes every counter shows the count passed in, such as "x2" for each part.
			if (BlueprintWindowMode.AVAILABLE_PARTS.equals(_blueprintWindowMode))
				count = ServiceLocator.getProfileState().getBlueprintManager().getPrintCount(blueName2, number);

			counter.setText("x" + String.valueOf(count));

			// The counter box is a fixed 170 by 70 pixels and is not scaled by density.
			ViewGroup.MarginLayoutParams lp1 = new RelativeLayout.LayoutParams(170, 70);
			lp1.setMargins((int)(pp.x*scale), (int)(pp.y*scale), 0, 0);
			counter.setLayoutParams(lp1);

			RelativeLayout.LayoutParams relLayPar1 = new RelativeLayout.LayoutParams(lp1);
			rl1.addView(counter, relLayPar1);
		}

		rl.requestLayout();
	}

	//======================  buttons actions===========================


	private void actionClose()
	{
		// Runs on the OpenGL thread through the close button's queueEvent.
		SoundSystem.playSound(R.raw.mouse_click);
		dialog().dismiss();
	}


	/**
	 * Dismisses first, then opens InfoWindow. The extra true argument is passed only when the mode
	 * is not AVAILABLE_PARTS, and the lock flag picks the locked variant in both cases.
	 */
	private void actionBuild(String buildingName)
	{
		dialog().dismiss();
		if (!BlueprintWindowMode.AVAILABLE_PARTS.equals(_blueprintWindowMode))
		{
			if(mLockBlueprintBuy)
				InfoWindow.showWithLockBlueprintBuy(buildingName, true);
			else
				InfoWindow.show(buildingName, true);
		}
		else
		{
            if(mLockBlueprintBuy)
                InfoWindow.showWithLockBlueprintBuy(buildingName);
            else
                InfoWindow.show(buildingName);
		}
	}

	/**
	 * Checks money2 against priceAll, asks for confirmation, then adds each listed part, deducts
	 * the total, logs the event and redraws. A player who cannot afford the total is offered
	 * PurchaseWindow instead.
	 */
	private void actionBuyAll(final HashMap<String, Object> blueprint, final ArrayList<BlueprintPart> blueprintsPack) {

		// есть ли вообще деньги ?
		Resources r = CCDirector.sharedDirector().getActivity().getResources();

		// The money check comes before the empty check; with nothing left to buy, priceAll is 0,
		// so the check passes and the "you have all parts" alert appears.
		if(ServiceLocator.getProfileState().getMoney2() >= priceAll)  // есть деньги для покупки.
		{
			if (partYouHavent==null)
				return;

			if (partYouHavent.size()==0)
			{
				AlertLayer.showAlert(CCDirector.sharedDirector().getActivity().getString(R.string.warningTitleText), CCDirector.sharedDirector().getActivity().getString(R.string.youHaveAllBlueprintText), null, null, CCDirector.sharedDirector().getActivity().getString(R.string.buttonCancelText), null);
				return;
			}

			String alertTitle = CCDirector.sharedDirector().getActivity().getString(R.string.warningTitleText);
			String accMsg = String.format(r.getString(R.string.blueprintBuyAllAcception), Game.getStringById("blueprint_"+_name), String.valueOf(priceAll));
			String buy = CCDirector.sharedDirector().getActivity().getString(R.string.buttonBuyText);
			String cancel = CCDirector.sharedDirector().getActivity().getString(R.string.buttonCancelText);
			AlertLayer.showAlert(alertTitle, accMsg, buy, new AlertLayer.OnClickListener()
				{
					@Override
					public void onClick()
					{
						// Uses partYouHavent as it stands when the confirmation is tapped, adding
						// one of each listed part number.
						for (int i = 0; i < partYouHavent.size(); i++)
							ServiceLocator.getProfileState().getBlueprintManager().addBlueprintPart(_name, partYouHavent.get(i), 1);


						// The whole total is deducted once after the parts are added; for example,
						// 3 parts at 50 each deducts 150.
						ServiceLocator.getProfileState().applyMoney2(-priceAll);


						LogManager.instance().logEvent("egi", "type", "blueprint", "cost", priceAll, "itemId", _name);


						// Redraws with the full parent-name list and count 0, whichever mode the
						// window was opened in.
						update(blueprint, ServiceLocator.getProfileState().getBlueprintManager().getAllBlueprintByParentName(_name));

						NotificationCenter.defaultCenter().postNotification("NotifyUpdateWindows", null,null);
					}
				}
				, cancel, null);
		}
		else // нет денег
		{
			String alertTitle = CCDirector.sharedDirector().getActivity().getString(R.string.cantBuyRegionTitleError);
			String accMsg =  CCDirector.sharedDirector().getActivity().getString(R.string.notEnoughMoney1Error);
			String cancel = CCDirector.sharedDirector().getActivity().getString(R.string.buttonCancelText);
			String depMon = CCDirector.sharedDirector().getActivity().getString(R.string.depositMoneyText);
			AlertLayer.showAlert(alertTitle, accMsg, depMon, new AlertLayer.OnClickListener()
				{
					@Override
					public void onClick()
					{
						PurchaseWindow.showWithPiastres();
					}
				}
				, cancel, null);
		}
	}

	/**
	 * Same flow as actionBuyAll, but the manager's addOneBlueprintBool decides whether a part was
	 * added. Money is deducted only when it returns true; otherwise the dialog closes and the
	 * cannot-complete alert is shown.
	 */
	private void actionBuyOne(final HashMap<String, Object> blueprint, final ArrayList<BlueprintPart> blueprintsPack)
	{
		// есть ли вообще деньги ?
		Resources r = CCDirector.sharedDirector().getActivity().getResources();

		if(ServiceLocator.getProfileState().getMoney2() >= priceByOne)  // есть деньги для покупки.
		{
			if (partYouHavent==null)
				return;

			if (partYouHavent.size()==0)
			{
				AlertLayer.showAlert(CCDirector.sharedDirector().getActivity().getString(R.string.warningTitleText), CCDirector.sharedDirector().getActivity().getString(R.string.youHaveAllBlueprintText), null, null, CCDirector.sharedDirector().getActivity().getString(R.string.buttonCancelText), null);
				return;
			}

			String alertTitle = CCDirector.sharedDirector().getActivity().getString(R.string.warningTitleText);
			String accMsg = String.format(r.getString(R.string.blueprintBuyOneAcception), Game.getStringById("blueprint_"+_name), String.valueOf(priceByOne));
			String buy = CCDirector.sharedDirector().getActivity().getString(R.string.buttonBuyText);
			String cancel = CCDirector.sharedDirector().getActivity().getString(R.string.buttonCancelText);
			AlertLayer.showAlert(alertTitle, accMsg, buy, new AlertLayer.OnClickListener()
				{
					@Override
					public void onClick()
					{
						// The manager chooses which part is added; this code supplies only the
						// blueprint name.
						if(ServiceLocator.getProfileState().getBlueprintManager().addOneBlueprintBool(_name))
						{
							ServiceLocator.getProfileState().applyMoney2(-priceByOne);

								LogManager.instance().logEvent("egi", "type", "blueprint_part", "cost", priceByOne, "itemId", _name);

								update(blueprint, ServiceLocator.getProfileState().getBlueprintManager().getAllBlueprintByParentName(_name));

							NotificationCenter.defaultCenter().postNotification("NotifyUpdateWindows", null, null);

						}
						else
						{
							dialog().dismiss();
							WindowUtils.showCantCompleteAlert();
						}

					}
				}
				, cancel, null);
		}
		else // нет денег
		{
			String alertTitle = CCDirector.sharedDirector().getActivity().getString(R.string.cantBuyRegionTitleError);
			String accMsg =  CCDirector.sharedDirector().getActivity().getString(R.string.notEnoughMoney1Error);
			String cancel = CCDirector.sharedDirector().getActivity().getString(R.string.buttonCancelText);
			String depMon = CCDirector.sharedDirector().getActivity().getString(R.string.depositMoneyText);
			AlertLayer.showAlert(alertTitle, accMsg, depMon, new AlertLayer.OnClickListener()
				{
					@Override
					public void onClick()
					{
						PurchaseWindow.showWithPiastres();
					}
				}
				,cancel, null);
		}

	}

	/**
	 * Redraws the parts, recomputes partYouHavent and both prices, relabels the build and buy
	 * buttons, reapplies visibility, then posts NotifyBlueprintBought, which the observer's
	 * handler uses to dismiss the dialog.
	 */
	private void update(HashMap<String, Object> blueprint, ArrayList<BlueprintPart> blueprintsPack) {   //апдейтим после покупки
		updateBlueprints(blueprint, blueprintsPack, 0);

		partYouHavent = ServiceLocator.getProfileState().getBlueprintManager().partYouHavent(BlueprintWindow._name);

		HashMap<String, Object> bPlan = ServiceLocator.getProfileState().getBlueprintManager().getBlueprint(BlueprintWindow._name);

		if (!bPlan.containsKey("money2"))
			priceByOne = 0;
		else
			priceByOne = (Integer) bPlan.get("money2");

		// Recomputed after the purchase; for example, 1 remaining entry at 50 gives a new buy-all
		// total of 50.
		priceAll = priceByOne * partYouHavent.size();

		Button buildBtn = (Button)dialog().findViewById(R.id.Button02);
		if ((partYouHavent.size()>0) || (!BlueprintWindowMode.AVAILABLE_PARTS.equals(_blueprintWindowMode))) {
			buildBtn.setText(Game.getStringById(R.string.about_building_text));
		}
		else {
			buildBtn.setText(Game.getStringById("buttonBuildText"));
		}

		TextView btnTxt1 = (TextView) dialog().findViewById(R.id.TextView01);    // обновляем текст на кнопках покупки
		TextView btnTxt2 = (TextView) dialog().findViewById(R.id.ww_buyAll_txt);
		TextView btnTxt3 = (TextView) dialog().findViewById(R.id.ww_buyOne_txt);
		btnTxt1.setText(CCDirector.sharedDirector().getActivity().getString(R.string.buyAllBy) + " " + String.valueOf(priceAll));
		btnTxt2.setText(CCDirector.sharedDirector().getActivity().getString(R.string.buyAllBy) + " " + String.valueOf(priceAll));
		btnTxt3.setText(CCDirector.sharedDirector().getActivity().getString(R.string.buyOneBy) + " " + String.valueOf(priceByOne));

		setupButtonsVisibility();
		NotificationCenter.defaultCenter().postNotification("NotifyBlueprintBought", null,null);
	}

	/**
	 * Carries the constructor arguments until createLandScapeDialog reads them.
	 */
	private class Params {
		Params(HashMap<String, Object> blueprint, ArrayList<BlueprintPart> blueprintsPack, int count) {
			this.blueprint = blueprint;
			this.blueprintsPack = blueprintsPack;
			this.count = count;
		}

		public HashMap<String, Object> blueprint;
		public ArrayList<BlueprintPart> blueprintsPack;
		public int count;
	}
}
