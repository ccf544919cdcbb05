/*
 * Shows a modal dialog for one blueprint: its parts drawn at stored positions over a background
 * image, each with an "xN" label, plus buttons to buy every missing part or one random part with
 * money2, and a button that opens building info. A static show call stores the blueprint id, mode
 * and building-info flag in static fields, picks which entries to draw and what number to label
 * them with, then posts construction of a new window as a Runnable. The constructor, the buy
 * handlers and refresh all read those static fields, so a window reflects whichever show call ran
 * last. After a purchase, refresh redraws the parts, recomputes costs and visibility, and
 * announces NotifyBlueprintBought on the event bus.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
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

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.blueprint.BlueprintEntry;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.h.c;

public class BlueprintWindow
{
	/**
	 * Selects which entries show passes on and what number each part label carries. RANDOM_PART
	 * has no branch of its own in show, so it reaches the final case, which passes a null list and
	 * a cost of 0.
	 */
	public enum BlueprintMode {
		AVAILABLE_PARTS,
		CERTAIN_PART,
		RANDOM_PART,
		WHOLE_BLUEPRINT
		}

	/**
	 * Shared by every instance and overwritten by each show call before the window is built, so an
	 * open window's buttons act on the id, mode and flag of the most recent call.
	 */
	private static String currentBlueprintId;
	private static BlueprintMode currentMode;
	private static boolean useBuildingMode;
	/**
	 * Part numbers the profile does not yet own, reloaded from the profile in the constructor,
	 * populateParts and refresh; its size drives buyAllCost and several visibility rules.
	 */
	private ArrayList<Integer> missingParts = new ArrayList<Integer>();
	private RelativeLayout bottomLayout;
	private RelativeLayout partsLayout;
	/**
	 * buyAllCost is buyOneCost times the number of missing parts, e.g. money2 of 25 with 3 parts
	 * missing gives 75.
	 */
	int buyAllCost = 0;
	int buyOneCost = 0;

	/**
	 * Built during field initialization, before the constructor body runs, so the constructor can
	 * set its content view straight away.
	 */
	private Dialog dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
	private EventListener boughtListener;

    /**
     * Default mode, AVAILABLE_PARTS, in which each label shows how many of that part the profile
     * owns.
     */
    public static void show(String blueprintId)
	{
		BlueprintWindow.show(blueprintId, BlueprintMode.AVAILABLE_PARTS, 0, 0, false);
	}

	/**
	 * Shows one part only, and its label reads "x" followed by cost.
	 */
	public static void show(String blueprintId, int partNumber, int cost)
	{
		BlueprintWindow.show(blueprintId, BlueprintMode.CERTAIN_PART, partNumber, cost, false);
	}

	public static void show(String blueprintId, int partNumber, int cost, boolean showBuildingInfo)
	{
		BlueprintWindow.show(blueprintId, BlueprintMode.CERTAIN_PART, partNumber, cost, showBuildingInfo);
	}

	/**
	 * Shows every part of the blueprint, each labelled with cost.
	 */
	public static void show(String blueprintId, int cost)
	{
		BlueprintWindow.show(blueprintId, BlueprintMode.WHOLE_BLUEPRINT, 0, cost, false);
	}

	public static void show(String blueprintId, int cost, boolean showBuildingInfo)
	{
		BlueprintWindow.show(blueprintId, BlueprintMode.WHOLE_BLUEPRINT, 0, cost, showBuildingInfo);
	}


	/**
	 * Stores the static state first, because the constructor reads currentBlueprintId and
	 * currentMode rather than taking them as arguments.
	 */
	public static void show(final String blueprintId, BlueprintMode mode, int partNumber, int cost, boolean showBuildingInfo)
	{
		currentBlueprintId = blueprintId;
		currentMode = mode;
		useBuildingMode=showBuildingInfo;

        final HashMap<String, Object> data = ServiceLocator.getProfile().getBlueprints().getBlueprintInfo(blueprintId);
        final ArrayList<BlueprintEntry> items;
		final int costArg;

		// CERTAIN_PART with partNumber 0 or less matches no branch here and falls to the else, so
		// nothing is drawn.
		if (BlueprintMode.CERTAIN_PART.equals(currentMode) && partNumber > 0)
		{
			costArg = cost;
			items = new ArrayList<BlueprintEntry>();
			items.add(new BlueprintEntry(blueprintId, partNumber));
		}
		else if (BlueprintMode.WHOLE_BLUEPRINT.equals(currentMode))
		{
			costArg = cost;
			items = ServiceLocator.getProfile().getBlueprints().getAllParts(blueprintId);
		}
		else if (BlueprintMode.AVAILABLE_PARTS.equals(currentMode))
		{
			costArg = 0;
			items = ServiceLocator.getProfile().getBlueprints().getAvailableParts(blueprintId);
		}
		else
		{
			costArg = 0;
			items = null;
		}

		// The window is not built inline: data, items and costArg are captured as finals and the
		// constructor runs later inside this Runnable.
		c.h().f().post(new Runnable()
		{
			@Override
			public void run()
			{
                new BlueprintWindow(data, items, costArg);
			}
		});

	}

	public BlueprintWindow(final HashMap<String, Object> data,final ArrayList<BlueprintEntry> list,final int bprice)
	{
		dialog.setContentView(R.layout.blueprint_view);
		bottomLayout = (RelativeLayout) dialog.findViewById(R.id.ww_bottom);
		RelativeLayout topLayout = (RelativeLayout) dialog.findViewById(R.id.RelativeLayout03);
		partsLayout = (RelativeLayout) dialog.findViewById(R.id.RelativeLayout02);
		missingParts = ServiceLocator.getProfile().getBlueprints().getMissingParts(currentBlueprintId);
        HashMap<String, Object> bpData = ServiceLocator.getProfile().getBlueprints().getBlueprintInfo(currentBlueprintId);
        // A blueprint without a "money2" entry costs 0; when present the value is cast to Integer.
        if (!bpData.containsKey("money2"))
			buyOneCost = 0;
		else
			buyOneCost = (Integer) bpData.get("money2");
		buyAllCost = buyOneCost*missingParts.size();

		boolean isWonder = currentBlueprintId.equals("wonder");


		// Only the "wonder" id uses the bottom panel with separate buy-one and buy-all buttons;
		// every other id uses the top layout instead.
		if (isWonder)
		{
			bottomLayout.setVisibility(View.VISIBLE);
			topLayout.setVisibility(View.GONE);
		} else {
			bottomLayout.setVisibility(View.GONE);
			topLayout.setVisibility(View.VISIBLE);
		}

		TextView textTitle = (TextView) dialog.findViewById(R.id.title);
        String title = String.format(c.h().b().getResources().getString(R.string.blueprintWithNameText),ServiceLocator.getProfile().getBlueprints().getBlueprintTitle(currentBlueprintId));
        textTitle.setText(title);



		dialog.findViewById(R.id.but_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// close is not called directly from the click; it is wrapped in a Runnable handed
				// to c.h().f().a.
				c.h().f().a(new Runnable() {
					@Override
					public void run() {
						close();
					}
				});
			}
		});



		final Button showBuildWindow = (Button) dialog.findViewById(R.id.Button02);
		// Reads "Build" only when nothing is missing and the mode is AVAILABLE_PARTS; in every
		// other case it reads as an about-building button.
		if ((missingParts.size() <= 0 && BlueprintMode.AVAILABLE_PARTS.equals(currentMode)))
			showBuildWindow.setText(IslandGameController.getLocalizedString("buttonBuildText"));
		else
			showBuildWindow.setText(IslandGameController.getResourceString(R.string.about_building_text));

		showBuildWindow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Clicks do nothing when the blueprint info has no "building" entry.
				if (data.containsKey("building"))
				{
					String buildingName = (String) data.get("building");
					buildBlueprint( buildingName);
				}
			}
		});
		populateParts(data, list, bprice);


        missingParts = ServiceLocator.getProfile().getBlueprints().getMissingParts(currentBlueprintId);
        bpData = ServiceLocator.getProfile().getBlueprints().getBlueprintInfo(currentBlueprintId);
		if (!bpData.containsKey("money2"))
			buyOneCost = 0;
		else
			buyOneCost = (Integer) bpData.get("money2");
		buyAllCost = buyOneCost*missingParts.size();

        TextView buyAll = (TextView) dialog.findViewById(R.id.TextView01);
        // The cost is appended after a space, e.g. the buyAllBy text followed by " 75".
        buyAll.setText(c.h().b().getString(R.string.buyAllBy) + " " + String.valueOf(buyAllCost));

        TextView buyAllBtn = (TextView) dialog.findViewById(R.id.ww_buyAll_txt);
        buyAllBtn.setText(c.h().b().getString(R.string.buyAllBy) + " " + String.valueOf(buyAllCost));
        TextView buyOneBtn = (TextView) dialog.findViewById(R.id.ww_buyOne_txt);
        buyOneBtn.setText(c.h().b().getString(R.string.buyOneBy) + " " + String.valueOf(buyOneCost));

		// Button01 and ww_buyAll_btn both call buyAll, so either layout offers the same purchase.
		Button buyAllButtonOld = (Button) dialog.findViewById(R.id.Button01);
        Button buyAllButton = (Button) dialog.findViewById(R.id.ww_buyAll_btn);
        Button buyOneButton = (Button) dialog.findViewById(R.id.ww_buyOne_btn);

        // Must run after the costs above are set, since its rules test buyAllCost and
        // missingParts.
        updateVisibility();

		buyAllButtonOld.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buyAll(data,list);
			}
		});

        buyAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyAll(data,list);
            }
        });

        buyOneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyOne(data,list);
            }
        });


		dialog.show();

		// closes the window once a blueprint purchase has been announced
		boughtListener = new EventListener("NotifyBlueprintBought") {
			@Override
			public void onEvent(Object o1, Object o2)
			{
                dialog.dismiss();
			}
		};

	}

	/**
	 * Only hides views, except for one id whose RelativeLayout01 may be shown again, so a view
	 * hidden here stays hidden on later calls from refresh. Example: buyAllCost 0 with 2 parts
	 * missing hides both the parts row and the bottom buy panel.
	 */
	protected void updateVisibility() {
		// for bottom panel
		if (buyAllCost <= 0 && missingParts.size() != 0) {
			dialog.findViewById(R.id.RelativeLayout02).setVisibility(View.GONE);
			dialog.findViewById(R.id.ww_bottom_panel).setVisibility(View.GONE);
		} else if (missingParts.size() == 0 || !BlueprintMode.AVAILABLE_PARTS.equals(currentMode)) {
			dialog.findViewById(R.id.RelativeLayout02).setVisibility(View.GONE);
		}
		// A "wonder" blueprint with no money2 cost loses its whole bottom panel.
		if (currentBlueprintId.equals("wonder") && buyAllCost <=0){
			dialog.findViewById(R.id.ww_bottom).setVisibility(View.GONE);
		}

		// This id never shows the parts row, and its click handler is removed as well.
		if (currentBlueprintId.equals("quantum_generator"))
		{
			dialog.findViewById(R.id.RelativeLayout02).setVisibility(View.GONE);
			dialog.findViewById(R.id.RelativeLayout02).setOnClickListener(null);
		}
		if (currentBlueprintId.equals("mario"))
		{
			// For this id RelativeLayout01 stays hidden while any part is missing and is shown
			// once the set is complete.
			if (missingParts.size()>0) {
				dialog.findViewById(R.id.RelativeLayout01).setVisibility(View.GONE);
				dialog.findViewById(R.id.RelativeLayout01).setOnClickListener(null);
			} else
				dialog.findViewById(R.id.RelativeLayout01).setVisibility(View.VISIBLE);

		}
	}


	/**
	 * Draws each part image offset from part 1's stored position, scaled by screen density, and
	 * puts an "xN" label beside it; bprice is the label number unless the mode is AVAILABLE_PARTS.
	 */
	public void populateParts(final HashMap<String, Object> data, final ArrayList<BlueprintEntry> list, int bprice)
	{
		final RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.relativeLayout2);
		RelativeLayout infoLayout = (RelativeLayout) dialog.findViewById(R.id.info_layout);
		missingParts = ServiceLocator.getProfile().getBlueprints().getMissingParts(currentBlueprintId);
		// Clears earlier part images so a refresh does not draw them twice.
		layout.removeAllViews();
		try {
            // A missing background image is only logged; the parts are still drawn.
            Bitmap tmpBitmap = ServiceLocator.getTextureManager().loadBitmap("icons/resources/blueprint/" + currentBlueprintId + "_back.png");
			BitmapDrawable bDrawable = new BitmapDrawable(tmpBitmap);
			layout.setBackgroundDrawable(bDrawable);
		}
		catch (Exception ex) {
			Log.e("BlueprintWindow", "icon lost");
		}

        float scale = c.h().b().getResources().getDisplayMetrics().density;
		// The loop runs over the deduplicated entries, so a part listed twice is drawn once.
		ArrayList<BlueprintEntry> bpExEntries = BlueprintManager.removeDuplicates(list);

		if (list != null && bpExEntries.size() > 0)
		{
			ImageView[] part = new ImageView[list.size()];
			int i;
			String nickname = list.get(0).getBlueprintName();
			// Every part is placed relative to part 1 of the first entry's blueprint.
			Point zeroPoint = ServiceLocator.getProfile().getBlueprints().getPartPosition(nickname, 1);
			for (i = 0; i < bpExEntries.size(); i += 1)
			{
				part[i] = new ImageView(c.h().b());
				try {
                    Bitmap tmpBitmap = ServiceLocator.getTextureManager().loadBitmap("icons/resources/blueprint/" + currentBlueprintId + "_part_" + String.valueOf(bpExEntries.get(i).getNumber()) + ".png");
					// Bitmaps are rescaled only when density differs from 1 by more than 0.01,
					// e.g. a 40×30 image at density 2.0 becomes 80×60.
					if(Math.abs(scale - 1.0f) > 0.01)
					{
						int newWidth = (int)(tmpBitmap.getWidth() * scale);
						int newHeight = (int)(tmpBitmap.getHeight() * scale);

						tmpBitmap = Bitmap.createScaledBitmap(tmpBitmap, newWidth, newHeight, true);
					}

					part[i].setImageBitmap(tmpBitmap);
				}
				catch (Exception ex) {
					Log.e("BlueprintWindow", "icon lost");
				}

				String bpName =  bpExEntries.get(i).getBlueprintName();
				int bpNumber = bpExEntries.get(i).getNumber();
				Point point = ServiceLocator.getProfile().getBlueprints().getPartPosition(bpName, bpNumber);

                // Example: part at (130, 80), part 1 at (100, 50), density 1.5 gives margins of 45
                // and 45.
                int shiftX = (int)((point.x-zeroPoint.x) * scale);
                int shiftY = (int)((point.y-zeroPoint.y) * scale);

				ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.setMargins(shiftX, shiftY, 0, 0);
				part[i].setLayoutParams(params);
                part[i].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				RelativeLayout.LayoutParams LLParams = new RelativeLayout.LayoutParams(params);
				layout.addView(part[i],LLParams);
				// The label position is absolute, not relative to part 1, and it is scaled by
				// density before use as margins on infoLayout.
				Point debugPoint = ServiceLocator.getProfile().getBlueprints().getPartCountPosition(bpName, bpNumber);
				StrokedTextView number = new StrokedTextView(c.h().b());
				number.setIsStroked(true);
				number.setStrokeWidth(4);
				Typeface tf =number.getTypeface();
				number.setTextColor(Color.argb(255, 255, 255, 0));
                number.setStrokedColor(115,54,0);
				// In AVAILABLE_PARTS the parameter bprice is overwritten per part with the owned
				// count; other modes keep the passed cost, e.g. CERTAIN_PART with cost 3 reads
				// "x3".
				if (BlueprintMode.AVAILABLE_PARTS.equals(currentMode))
					bprice = ServiceLocator.getProfile().getBlueprints().getPartCount(bpName, bpNumber);

                number.setTextSize(20);
                number.setTypeface(Typeface.create(tf, Typeface.BOLD));
                String str1 = "x" + String.valueOf(bprice);
                number.setText(str1);
				// The label box is a fixed 170×70 pixels and is not scaled by density.
				ViewGroup.MarginLayoutParams pNumberParams = new RelativeLayout.LayoutParams(170, 70);
                pNumberParams.setMargins((int)(debugPoint.x * scale), (int)(debugPoint.y * scale), 0, 0);
				number.setLayoutParams(pNumberParams);
				RelativeLayout.LayoutParams LL2Params = new RelativeLayout.LayoutParams(pNumberParams);
				infoLayout.addView(number, LL2Params);
			}
			layout.requestLayout();
		}
	}

	/**
	 * Plays the click sound before dismissing the dialog.
	 */
	private void close() {
		SoundManager.playEffect(R.raw.mouse_click);
		dialog.dismiss();
	}

	/**
	 * Dismisses this dialog first; modes other than AVAILABLE_PARTS pass true as the second
	 * argument, and useBuildingMode chooses show over showInfo.
	 */
	private void buildBlueprint( String building)
	{
		dialog.dismiss();
		if (!BlueprintMode.AVAILABLE_PARTS.equals(currentMode))
		{
			if (useBuildingMode)
				BuildingInfoWindow.show(building,true);
			else
				BuildingInfoWindow.showInfo(building,true);
		}
		else if (useBuildingMode)
			BuildingInfoWindow.show(building);
		else
			BuildingInfoWindow.showInfo(building);
	}

	/**
	 * Funds are checked before anything else, so with a cost of 0 and nothing missing the player
	 * sees the "already have all parts" message rather than a purchase prompt.
	 */
	private void buyAll(final HashMap<String, Object> data, final ArrayList<BlueprintEntry> list) {
		Resources resources = c.h().b().getResources();

		if (ServiceLocator.getProfile().getMoney2() >= buyAllCost) {

			if (missingParts != null) {
				if (missingParts.size() == 0) {

					String title = c.h().b().getString(R.string.warningTitleText);
					String message = c.h().b().getString(R.string.youHaveAllBlueprintText);
					String button = c.h().b().getString(R.string.buttonCancelText);
					MessageDialog.show(title, message, null, null, button, null);
					return;
				}

				String title = c.h().b().getString(R.string.warningTitleText);
				String message = String.format(resources.getString(R.string.blueprintBuyAllAcception),
						IslandGameController.getLocalizedString("blueprint_" + currentBlueprintId), String.valueOf(buyAllCost));
				String ok = c.h().b().getString(R.string.buttonBuyText);
				String button = c.h().b().getString(R.string.buttonCancelText);
				MessageDialog.show(title, message, ok, new MessageDialog.Callback() {
					@Override
					public void onClick() {
						// Reads missingParts when the player confirms, not when the prompt opened,
						// then adds one of each missing part.
						for (int i = 0; i < missingParts.size(); i++)
							ServiceLocator.getProfile().getBlueprints().addParts(currentBlueprintId, missingParts.get(i), 1);
						// Money is deducted after the parts are added, as a negative addMoney2 of
						// the full buy-all cost.
						ServiceLocator.getProfile().addMoney2(-buyAllCost);
						EventLogger.getInstance().logEvent("egi", "type", "blueprint", "cost", buyAllCost, "itemId", currentBlueprintId);
						// Redraws with the currently available parts rather than the list the
						// window opened with.
						refresh(data, ServiceLocator.getProfile().getBlueprints().getAvailableParts(currentBlueprintId));
						EventBus.getInstance().notifyListeners("NotifyUpdateWindows", null, null);
					}
				}, button, null);

			}
		} else {
			// Not enough money: the prompt's action button leads to
			// MoneyTypeActions.selectPiastres.
			String title = c.h().b().getString(R.string.cantBuyRegionTitleError);
			String message = c.h().b().getString(R.string.notEnoughMoney1Error);
			String ok = c.h().b().getString(R.string.buttonCancelText);
			MessageDialog.show(title, message, c.h().b().getString(R.string.depositMoneyText),
					new MessageDialog.Callback() {
						@Override
						public void onClick() {
							MoneyTypeActions.selectPiastres();
						}
					}, ok, null);
		}
	}

	/**
	 * Same flow as buyAll but for one random part at buyOneCost.
	 */
	private void buyOne(final HashMap<String, Object> data, final ArrayList<BlueprintEntry> list) {
		Resources resources = c.h().b().getResources();

		if (ServiceLocator.getProfile().getMoney2() >= buyOneCost) {

			if (missingParts != null) {
				if (missingParts.size() == 0) {

					String title = c.h().b().getString(R.string.warningTitleText);
					String message = c.h().b().getString(R.string.youHaveAllBlueprintText);
					String button = c.h().b().getString(R.string.buttonCancelText);
					MessageDialog.show(title, message, null, null, button, null);
					return;
				}

				String title = c.h().b().getString(R.string.warningTitleText);
				String message = String.format(resources.getString(R.string.blueprintBuyOneAcception),
						IslandGameController.getLocalizedString("blueprint_" + currentBlueprintId), String.valueOf(buyOneCost));
				String ok = c.h().b().getString(R.string.buttonBuyText);
				String button = c.h().b().getString(R.string.buttonCancelText);
				MessageDialog.show(title, message, ok, new MessageDialog.Callback() {
					@Override
					public void onClick() {
						// The charge, log entry and redraw happen only when addRandomPart reports
						// success; on failure the dialog closes with an error and no money is
						// taken.
						if (ServiceLocator.getProfile().getBlueprints().addRandomPart(currentBlueprintId)) {
							ServiceLocator.getProfile().addMoney2(-buyOneCost);
							EventLogger.getInstance().logEvent("egi", "type", "blueprint_part", "cost", buyOneCost, "itemId", currentBlueprintId);
							refresh(data, ServiceLocator.getProfile().getBlueprints().getAvailableParts(currentBlueprintId));
							EventBus.getInstance().notifyListeners("NotifyUpdateWindows", null, null);
						} else {
							dialog.dismiss();
							WindowUtils.showCantCompleteError();
						}
					}
				}, button, null);

			}
		} else {
			String title = c.h().b().getString(R.string.cantBuyRegionTitleError);
			String message = c.h().b().getString(R.string.notEnoughMoney1Error);
			String ok = c.h().b().getString(R.string.buttonCancelText);
			MessageDialog.show(title, message, c.h().b().getString(R.string.depositMoneyText),
					new MessageDialog.Callback() {
						@Override
						public void onClick() {
							MoneyTypeActions.selectPiastres();
						}
					}, ok, null);
		}
	}

	/**
	 * Redraws the parts with a label value of 0, then reloads missing parts and costs, updates the
	 * build-button and price texts and visibility, and finally announces the purchase.
	 */
	private void refresh(final HashMap<String, Object> data,final ArrayList<BlueprintEntry> list) {

		populateParts(data, list, 0);
		missingParts = ServiceLocator.getProfile().getBlueprints().getMissingParts(currentBlueprintId);
        HashMap<String, Object> bpData = ServiceLocator.getProfile().getBlueprints().getBlueprintInfo(currentBlueprintId);
		if (!bpData.containsKey("money2"))
			buyOneCost = 0;
		else
			buyOneCost = (Integer) bpData.get("money2");
		buyAllCost = buyOneCost*missingParts.size();

		final Button showBuildWindow = (Button) dialog.findViewById(R.id.Button02);
		if ((missingParts.size() <= 0 && BlueprintMode.AVAILABLE_PARTS.equals(currentMode)))
			showBuildWindow.setText(IslandGameController.getLocalizedString("buttonBuildText"));
		else
			showBuildWindow.setText(IslandGameController.getResourceString(R.string.about_building_text));

		TextView buyAll = (TextView) dialog.findViewById(R.id.TextView01);
        TextView buyAllBtn = (TextView) dialog.findViewById(R.id.ww_buyAll_txt);
        TextView buyOneBtn = (TextView) dialog.findViewById(R.id.ww_buyOne_txt);

        buyAll.setText(c.h().b().getString(R.string.buyAllBy) + " " + String.valueOf(buyAllCost));
        buyAllBtn.setText(c.h().b().getString(R.string.buyAllBy) + " " + String.valueOf(buyAllCost));
        buyOneBtn.setText(c.h().b().getString(R.string.buyOneBy) + " " + String.valueOf(buyOneCost));

		updateVisibility();

		// Sent last so listeners see the profile and window already updated.
		EventBus.getInstance().notifyListeners("NotifyBlueprintBought", null, null);
	}
}
