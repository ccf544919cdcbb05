/*
 * Shows a modal pack-offer dialog: a horizontal row of top cells, one per offer map in the list,
 * and below it a scrolling list of prize cells for whichever offer is selected. Selecting a cell
 * rebuilds the prize list from that map's money1, money2, xp and resources entries and, in paid
 * mode, rebinds the buy button to that offer. Buying either spends in-game currency in
 * purchaseResources or, when the offer has a productId, queries PurchaseManager2 behind a wait
 * dialog. A static isOpen flag allows one dialog at a time: show sets it, and the dismiss
 * listener, the wait-dialog cancel and finishWithCode clear it. Both strips share scrollPrevious
 * and scrollNext, which snap to whole cell widths and grey out the arrow at either end.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.IntegerUtil;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.billing.ProductInfo;
import com.garsanex.android.island.billing.PurchaseManager2;
import com.garsanex.android.island.blueprint.BlueprintEntry;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.h.c;

public class ResourcesDiscountDialog3
{
	/**
	 * Set by show before construction and cleared on dismiss, on wait-dialog cancel or in
	 * finishWithCode; while it is true, further show calls do nothing.
	 */
	private static boolean isOpen = false;

	public interface ActionCallback
	{
		void onAction();
	}

	private Dialog dialog;
	private LinearLayout topCellsLayout = null;
	private LinearLayout prizeListLayout = null;

	private	WaitDialog waitDialog;
	private RelativeLayout bottomArrowLayout;
	private RelativeLayout topArrowLayout;
	private HorizontalScrollView prizeScrollView;
	private ImageView arrowLeft;
	private ImageView arrowRight;
	private ImageView bottomArrowLeft;
	private ImageView bottomArrowRight;

	/**
	 * One frame per top cell, appended in list order by createTopCell, so frames.get(i) belongs to
	 * list.get(i); only the selected frame is kept visible.
	 */
	private ArrayList<ImageView> frames = new ArrayList<ImageView>();
	/**
	 * Index into the offer list of the cell whose prizes are currently shown.
	 */
	private int selectedIndex = 0;
	private TextView simpleText;
	/**
	 * Passed as the index argument of startPurchase and sent along with the
	 * NotifyResourcesPackBought event.
	 */
	private int packIndex;
	/**
	 * When true, the button closes the dialog and runs onButton instead of buying, and selecting
	 * another cell leaves the button untouched.
	 */
	private boolean free;

	/**
	 * Opens the dialog for list with startIndex preselected unless one is already open; the flag
	 * is set before the constructor runs inside the posted Runnable, so a second call made in
	 * between is ignored.
	 */
	public static void show(final ArrayList<HashMap<String, Object>> list,final int startIndex,final boolean free,final ActionCallback onButton,final ActionCallback onClose,final int packIndex)
	{
		if(!isOpen)
		{
			isOpen = true;

			c.h().f().post(new Runnable() {
				public void run() {
					new ResourcesDiscountDialog3(list,startIndex,free,onButton,onClose,packIndex);
				}
			});
		}
	}

	/**
	 * Builds and shows the dialog; startIndex must be a valid index of list, since that map
	 * supplies the title, text and initial button setup. setupPrizeArrows runs before the top
	 * cells are created because creating the selected cell already recolours arrowLeft.
	 */
	public ResourcesDiscountDialog3(final ArrayList<HashMap<String, Object>> list,final int startIndex,final boolean free,final ActionCallback onButton,final ActionCallback onClose,int packIndex)
	{
		Activity activity = c.h().b();
		dialog = new Dialog(activity,R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.resources_discount_pack_view_new);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// the open flag is reset once the dialog is gone
				c.h().f().a(new Runnable() {
					@Override
					public void run() {
						isOpen = false;
					}
				});
			}
		});

		topCellsLayout = (LinearLayout)dialog.findViewById(R.id.topLinearLayout);
		prizeListLayout =  (LinearLayout)dialog.findViewById(R.id.prize_list_layout);

		bottomArrowLayout = (RelativeLayout)dialog.findViewById(R.id.bottomArrowLayout);
		topArrowLayout = (RelativeLayout)dialog.findViewById(R.id.topArrowLayout);
		prizeScrollView =(HorizontalScrollView)dialog.findViewById(R.id.prize_scroll_view);
		simpleText =(TextView)dialog.findViewById(R.id.simpleText);

		selectedIndex = startIndex;

		final HashMap<String, Object> item = list.get(selectedIndex);

		TextView title = (TextView)dialog.findViewById(R.id.window_title);
		title.setText((String)item.get("title"));
		TextView text = (TextView)dialog.findViewById(R.id.selectIndexText);
		text.setText((String)item.get("text"));

		this.packIndex = packIndex;
		this.free = free;
		RelativeLayout button = (RelativeLayout)dialog.findViewById(R.id.buttonBuyLayout);
		final TextView buttonText = (TextView)dialog.findViewById(R.id.priceTextView);
		// Bound to the start offer; paid mode rebinds it whenever another cell is selected, and
		// free mode replaces it below.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startPurchase(item,packIndex);
			}
		});

		Object productId = item.get("productId");

		// Paid offers with a productId get a plain buy label without the currency icon; those
		// without one get the price formatted into buy_for_text_2, e.g. a price of 150 fills its
		// placeholder with 150.
		if (!free)
		{
			if (productId!=null)
			{
				dialog.findViewById(R.id.piastre_icon).setVisibility(View.GONE);
				buttonText.setText(activity.getString(R.string.buttonBuyText));
			}
			else
				buttonText.setText(String.format(IslandGameController.getLocalizedStringById(R.string.buy_for_text_2),item.get("price")));
		}
		else
		{
			// Free mode uses the map's button text and falls back to the OK string when the key is
			// missing.
			dialog.findViewById(R.id.piastre_icon).setVisibility(View.GONE);
			String buttonTitle = (String)item.get("button");
			if (buttonTitle!=null)
				buttonText.setText(buttonTitle);
			else
				buttonText.setText(c.h().b().getString(R.string.buttonOkText));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					close();
					if (onButton!=null)
						onButton.onAction();
				}
			});
		}

		// Dismisses first and then runs onClose; either callback may be null.
		Button closeButton = (Button)dialog.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				close();
				if (onClose!=null)
					onClose.onAction();
			}
		});

		setupPrizeArrows();
		// frames starts empty for each instance and grows by one per createTopCell call, so adding
		// cells in list order keeps frame indices equal to list indices.
		topCellsLayout.removeAllViews();
		int index = 0;
		for(HashMap<String, Object> listItem:list)
		{
			// Only the cell at startIndex is created selected, which fills the prize list for it.
			if(index == selectedIndex)
				topCellsLayout.addView(createTopCell(listItem, index, true));
			else
				topCellsLayout.addView(createTopCell(listItem, index, false));

			index++;
		}

		// Runs after all cells exist, since it reads the first top cell's width and the cell count
		// to decide whether the arrow row is needed.
		setupTopArrows();
		dialog.show();
	}

	/**
	 * Inflates one offer cell with its icon from the xmas folder and a hidden award frame,
	 * registers the frame in frames and wires a click that selects this offer. When select is true
	 * the cell selects itself at once through performClick; its frame is already registered then,
	 * so frames.size() > index holds.
	 */
	private View createTopCell(final HashMap<String, Object> item,final int index,boolean select)
	{
		RelativeLayout resCellLayout = (RelativeLayout)((LayoutInflater)org.cocos2d.h.c.h().b().getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bonus_chests_top_resources_cell,null,false);

		ServiceLocator.getUserProfile().getResourceManager();

		final ImageView icon = (ImageView)resCellLayout.findViewById(R.id.icon);
		final ImageView frame = (ImageView)resCellLayout.findViewById(R.id.frame);
		final String iconName = (String)item.get("icon");
		try {
			frame.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("award_frame.png"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Captured for the click handler; a missing key leaves it null and no resource cells are
		// added.
		final ArrayList<HashMap<String, Object>> resources = (ArrayList<HashMap<String, Object>>)item.get("resources");

		frames.add(frame);
		frame.setVisibility(View.INVISIBLE);

		icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SoundManager.playEffect(R.raw.mouse_click);
				// True for every click, since each cell registers its frame before its listener
				// can fire.
				if(frames.size() > index) {
					TextView title = (TextView)dialog.findViewById(R.id.window_title);
					title.setText((String)item.get("title"));
					prizeListLayout.removeAllViews();
					// Scrolls the prize strip back to its start, which is why the left arrow is
					// greyed next.
					prizeScrollView.scrollTo(0, prizeScrollView.getScrollY());
                    ColorMatrix matrix=new ColorMatrix();
                    matrix.setSaturation(0);
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                    arrowLeft.setColorFilter(filter);
                    simpleText.setVisibility(View.INVISIBLE);
					frame.setVisibility(View.VISIBLE);

					selectedIndex = index;
					// Money and xp cells come first and only for positive counts; the values are
					// cast straight to Integer.
					if (item.containsKey("money1")) {
						int count = (Integer) item.get("money1");
						if (count > 0) {
							View moneyCell = createMoneyCell(count, "money1");
							prizeListLayout.addView(moneyCell);
						}
					}
					if (item.containsKey("money2")) {
						int count = (Integer) item.get("money2");
						if (count > 0) {
							View moneyCell = createMoneyCell(count, "money2");
							prizeListLayout.addView(moneyCell);
						}
					}
					if (item.containsKey("xp")) {
						int count = (Integer) item.get("xp");
						if (count > 0) {
							View moneyCell = createMoneyCell(count, "xp");
							prizeListLayout.addView(moneyCell);
						}
					}
					if (resources != null) {
						for (HashMap<String, Object> res : resources) {
							// A resource whose map has a hidden key, whatever its value, is left
							// out.
							if (!res.containsKey("hidden")) {
								View resCell = createResourceCell(res);
								prizeListLayout.addView(resCell);
							}
						}
					}


					// Paid mode rebinds the buy button and its label to this offer so
					// startPurchase receives the map now on screen.
					if (!free) {
					RelativeLayout button = (RelativeLayout)dialog.findViewById(R.id.buttonBuyLayout);
					final TextView buttonText = (TextView)dialog.findViewById(R.id.priceTextView);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							startPurchase(item,packIndex);
						}
					});

					Object productId = item.get("productId");

					if (productId!=null)
					{
						dialog.findViewById(R.id.piastre_icon).setVisibility(View.GONE);
						buttonText.setText(IslandGameController.getLocalizedStringById(R.string.buttonBuyText));
					}
					else
						buttonText.setText(String.format(IslandGameController.getLocalizedStringById(R.string.buy_for_text_2),item.get("price")));
					}

					// With fewer than five prize cells, e.g. money1, xp and two resources,
					// bottomArrowLayout is hidden.
					if(prizeListLayout.getChildCount() < 5) {
						bottomArrowLayout.setVisibility(View.INVISIBLE);
					}
					else {
						bottomArrowLayout.setVisibility(View.VISIBLE);
					}

					// Hides every other frame so only the selected offer stays marked.
					for(int i = 0;i < frames.size();i++) {
						if(i != selectedIndex) {
							ImageView imageView = frames.get(i);
							imageView.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
		});

		// Initial selection: performClick runs the listener above, which rebuilds the prize list,
		// so the child count checked below reflects this offer's prizes.
		if(select) {
			SoundManager.playEffect(R.raw.mouse_click);
			if(frames.size() > index) {
				prizeListLayout.removeAllViews();
				prizeScrollView.scrollTo(0, prizeScrollView.getScrollY());
				ColorMatrix matrix=new ColorMatrix();
				matrix.setSaturation(0);
				ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
				arrowLeft.setColorFilter(filter);
				icon.performClick();
				simpleText.setVisibility(View.INVISIBLE);
				frame.setVisibility(View.VISIBLE);
				selectedIndex = index;
				if(prizeListLayout.getChildCount() < 5) {
					bottomArrowLayout.setVisibility(View.INVISIBLE);
				}
				else {
					bottomArrowLayout.setVisibility(View.VISIBLE);
				}

				for(int i = 0;i < frames.size();i++) {
					if(i != selectedIndex) {
						ImageView imageView = frames.get(i);
						imageView.setVisibility(View.INVISIBLE);
					}
				}
			}
		}

		try
		{
			// A missing icon is only logged and the cell is still returned.
			icon.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("xmas/"+iconName));
		}
		catch (Exception err)
		{
			Log.e("ResourcesDiscount", "icon lost: xmas/"+iconName);
		}

		return resCellLayout;
	}

	/**
	 * Builds one prize cell for a resource map: picks the icon by type, shows the count in dark
	 * green and puts one info action on both the icon and the question mark. A map without a type
	 * key is treated as resource, and count goes through IntegerUtil.toInt.
	 */
	private View createResourceCell(HashMap<String, Object> res)
	{
		Bitmap bitmap = null;
		String icon = null;
		String type;
		if(res.containsKey("type"))
			type = (String) res.get("type");
		else
			type = "resource";
		RelativeLayout resCellLayout = (RelativeLayout)((LayoutInflater)org.cocos2d.h.c.h().b().getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bonus_chest_resource_cell,null,false);

		final ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();
		String resName = (String)res.get("id");
		final int count = IntegerUtil.toInt(res.get("count"));
		int blueprintNumber = 0;
		// Only a type key present with a null value gets here as null, and then neither icon nor
		// info action is set.
		if (type != null)
		{
			try
			{
				if (type.contains("blueprint"))
				{
					BlueprintManager man = ServiceLocator.getUserProfile().getInventoryController();
					// For blueprint_part the id names a part: parseBlueprintItem splits it into
					// blueprint name and part number, and resName becomes the name so the info
					// click below opens that blueprint at that part.
					if (type.equals("blueprint_part"))
					{
						BlueprintEntry entry = man.parseBlueprintItem(resName);
                        blueprintNumber = entry.getNumber();
                        resName = entry.getBlueprintName();
                        bitmap = man.createBlueprintIcon(resName, String.valueOf(blueprintNumber), false, false);
					}
					else
					{
						bitmap = man.createBlueprintIcon(resName, null, false, false);
					}
				}
				else if (type.equals("building"))
				{
                    // A NullPointerException from opening or decoding is printed here and leaves
                    // bitmap null, which is then set on the image.
                    try
                    {
                        InputStream is = ResourceHelper.openBuildingIcon(resName);
                        bitmap = BitmapFactory.decodeStream(is);
                    }
                    catch (NullPointerException npe)
                    {
                            npe.printStackTrace();
                    }

				}
				else
				{
					// Stats load big_ plus the id plus .png from the asset root, e.g. id gold
					// gives big_gold.png; other types use icons/ plus the path getDiscountIconPath
					// returns.
					if (type.equals("stat"))
					{
						icon = "big_"+resName+".png";
					}
					else
					{
						icon = "icons/"+resourceManager.getDiscountIconPath(resName);
					}
					bitmap = ServiceLocator.getAssetLoader().loadBitmap(icon);
				}

				((ImageView) resCellLayout.findViewById(R.id.imageView3)).setImageBitmap(bitmap);
			}
			catch (Exception err)
			{
				// icon is assigned only on the stat and default paths, so blueprint and building
				// failures log null.
				Log.e("ResourcesDiscountPack", "icon lost: " + icon);
			}
		}

		TextView countTextView = (TextView)resCellLayout.findViewById(R.id.countTextView);
		countTextView.setVisibility(View.VISIBLE);
		countTextView.setText(String.valueOf(count));
		// The count is shown even when no icon loaded.
		countTextView.setTextColor(Color.parseColor("#006400"));

		ImageView questionIconView = (ImageView)resCellLayout.findViewById(R.id.imageView2);
		if (type != null)
		{
			OnClickListener listener = null;

			// Each type gets its own info action; stat cells hide the question mark and get none.
			if (type.contains("blueprint"))
			{
				questionIconView.setVisibility(View.VISIBLE);
				final String typeName = type;
                final String blueprintId = resName;
                final int partIndex = blueprintNumber;
				listener = new OnClickListener() {
					@Override
					public void onClick(View view) {
						if(typeName.equals("blueprint")) {
                            BlueprintWindow.show(blueprintId, count, true);
                        }
                        else if(typeName.equals("blueprint_part")) {
                            BlueprintWindow.show(blueprintId, partIndex, count, true);
                        }
					}
				};
			}
			else
				if (type.equals("cert"))
				{
					questionIconView.setVisibility(View.VISIBLE);
					final String certName = resName;
					// substring(6) drops the six-character prefix, e.g. build_mill opens the
					// building info for mill.
					listener = new OnClickListener() {
						@Override
						public void onClick(View view) {
                            // certificates for buildings carry a "build_" prefix
                            if(certName.startsWith("build_"))
                                BuildingInfoWindow.show(certName.substring(6), true, true);
                            else
							    WindowUtils.showItemInfo(certName);
						}
					};
				}
				else
					if (type.equals("building"))
					{
						questionIconView.setVisibility(View.VISIBLE);
						final String buildingName = resName;
						listener = new OnClickListener() {
							@Override
							public void onClick(View view) {
								BuildingInfoWindow.show(buildingName, true, true);
							}
						};
					}
					else
						if (type.equals("stat"))
						{
							questionIconView.setVisibility(View.GONE);
						}
						else if(type.equals("chest_bonus")){
                            questionIconView.setVisibility(View.VISIBLE);
                            final String bonusName = resName;
                            listener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    WindowUtils.showChestBonusDialog(bonusName, null, null, 3);
                                }
                            };
                        }
                        else
					{
						questionIconView.setVisibility(View.VISIBLE);
						final String resId = resName;
						listener = new OnClickListener() {
							@Override
							public void onClick(View view) {
								WindowUtils.showItemInfo(resId);
							}
						};
					}

			// The same listener goes on the question mark and the main image, so tapping either
			// opens the info.
			if (listener!=null)
			{
				questionIconView.setOnClickListener(listener);
				((ImageView)resCellLayout.findViewById(R.id.imageView3)).setOnClickListener(listener);
			}
		}

		return  resCellLayout;
	}

	/**
	 * Dismissing fires the dismiss listener, which clears isOpen; callers run their own callback
	 * after this.
	 */
	public void close()
	{
		SoundManager.playEffect(R.raw.mouse_click);
		dialog.dismiss();
	}

	/**
	 * Offers with a productId go through the store query behind a wait dialog; the rest are paid
	 * in-game by purchaseResources. index is the pack index forwarded to the bought event.
	 */
	private void startPurchase(HashMap<String, Object> item,int index)
	{
		String productId = (String)item.get("productId");
		if (productId!=null)
		{
			ArrayList<String> products = new ArrayList<String>();
			products.add(productId);
			showWaitDialog();
			requestProducts(products);
		}
		else
			purchaseResources(item,index);
	}

	/**
	 * price may be stored as any value whose string form is a whole number, e.g. Integer 150 or
	 * "150"; anything else throws NumberFormatException. The dialog is dismissed after both the
	 * success and the cannot-buy message, but stays open when the balance check fails.
	 */
	private void purchaseResources(HashMap<String, Object> item,int index)
	{
		long price = Long.parseLong(String.valueOf(item.get("price")));
		ArrayList<HashMap<String, Object>> resources = (ArrayList<HashMap<String, Object>>)item.get("resources");
        // Example: a price of 150 with getKeyValueStore() at 200 continues; at 100 the
        // not-enough-money dialog appears instead.
        if(ServiceLocator.getUserProfile().getKeyValueStore() >= price)
		{
			// One resource failing hasResources blocks the whole pack; a null list passes.
			boolean canBuy = true;
			if (resources != null)
			for(HashMap<String, Object> res:resources)
			{
				if(!ServiceLocator.getUserProfile().hasResources(res))
					canBuy = false;
			}
			if(canBuy)
			{
                // Deducts by adding the negated price, e.g. 150 becomes addCoins(-150), before
                // logging and notifying listeners.
                ServiceLocator.getUserProfile().addCoins(-price);

				EventLogger.getInstance().logEvent("egi","type","resourcePack","cost",Long.valueOf(price),"itemId",item.get("id"));
				EventBus.getInstance().notifyListeners("NotifyResourcesPackBought",index,item);
				SoundManager.playEffect(R.raw.click_to_collect_profit);
				showBoughtMessage();
			}
			else
			{

				MessageDialog.show(
						IslandGameController.getLocalizedStringById(R.string.warningTitleText),
						IslandGameController.getLocalizedStringById(R.string.cant_buy_resources_discout_pack),
						IslandGameController.getLocalizedStringById(R.string.buttonOkText),null,null,null);
			}
			dialog.dismiss();
		}
		else
		{
			String titleText = c.h().b().getString(R.string.cantBuyRegionTitleError);
			String messageText = c.h().b().getString(R.string.notEnoughMoney1Error);

			String cancelButton = c.h().b().getString(R.string.buttonCancelText);

			String okButton = c.h().b().getString(R.string.depositMoneyText);;

			// Confirming opens currency selection through MoneyTypeActions.
			MessageDialog.show(titleText,messageText,okButton,new MessageDialog.Callback(){

				@Override
				public void onConfirm()
				{
					MoneyTypeActions.selectPiastres();
				}
			},cancelButton, null);
		}
	}

	/**
	 * Confirms the purchase; the warehouse button's callback opens WarehouseDialog and notifies
	 * NotifyRDWarehouseWindow.
	 */
	private void showBoughtMessage()
	{
		Activity activity = c.h().b();

		String message = activity.getString(R.string.scrollBoughtText);
		MessageDialog.show(activity.getString(R.string.resourcesBuyingTitle),message,null,null,
				activity.getString(R.string.toWarehouse),new MessageDialog.Callback()
				{
					@Override
					public void onConfirm()
					{
						WarehouseDialog.show(Integer.valueOf(1));
						EventBus.getInstance().notifyListeners("NotifyRDWarehouseWindow", null, null);
					}
				},null);
	}

	/**
	 * Builds a prize cell for money1, money2 or xp with its fixed icon, a label localized from the
	 * type string and the count; any other type leaves icon null when loadBitmap is called. The
	 * question mark is INVISIBLE rather than GONE, so it still takes up its space.
	 */
	private View createMoneyCell(int count,String type)
	{
		RelativeLayout resCellLayout = (RelativeLayout)((LayoutInflater)org.cocos2d.h.c.h().b().getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bonus_chest_resource_cell,null,false);
		String icon = null;
		ImageView iconView = (ImageView)resCellLayout.findViewById(R.id.imageView3);
		try
		{
			if (type.equals("money1")) icon = "icons/money1.png";
			if (type.equals("money2")) icon = "icons/money2.png";
			if (type.equals("xp")) icon = "icons/exp.png";

			iconView.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap(icon));
		}
		catch (Exception err)
		{
			Log.e("ResourcesDiscountPack", "icon lost: " + icon);
		}

		((TextView)resCellLayout.findViewById(R.id.TextView1)).setText(IslandGameController.getLocalizedString(type));

		TextView countTextView = (TextView)resCellLayout.findViewById(R.id.countTextView);
		countTextView.setVisibility(View.VISIBLE);
		countTextView.setText(String.valueOf(count));
		countTextView.setTextColor(Color.parseColor("#006400"));

		ImageView questionIconView = (ImageView)resCellLayout.findViewById(R.id.imageView2);
		questionIconView.setVisibility(View.INVISIBLE);

		return  resCellLayout;
	}


	/**
	 * Queries store details and handles them in the listener. A null result posts the error dialog
	 * with code 1 and hides the wait dialog without dismissing this one. Otherwise a missing
	 * product posts the error path, while a full match passes the first product to
	 * consumePurchase; either way the dialog is then dismissed through a posted Runnable.
	 */
	private void requestProducts(final ArrayList<String> products)
	{
		PurchaseManager2.getInstance().queryDetails(products,new PurchaseManager2.DataLoadListener()
		{
			@Override
			public void onDataLoaded(HashMap<String, Object> data)
			{
				if(data == null)
				{
					c.h().f().post(new Runnable()
					{
						public void run()
						{
							finishWithCode(1);
						}
					});
					hideWaitDialog();
				}
				else
				{
					boolean error = false;
					ArrayList<String> productNames = new ArrayList<String>();

					for (String i : products)
					{
						if (data.containsKey(i))
							productNames.add(((ProductInfo)data.get(i)).getTitle());
						else
							error = true;
					}

					// Keeps an existing error; if there is none, flags one when fewer titles were
					// collected than ids requested, e.g. one id with no entry in data gives zero
					// titles and an error.
					error = !error?(productNames.size()!=products.size()):error;

					// Copied into a final local so the posted Runnable can read it.
					final boolean fError = error;
					c.h().f().post(new Runnable()
					{
						public void run()
						{
							if(fError)
								finishWithCode(1);
							else
								hideWaitDialog();
						}
					});

					if(!error)
						PurchaseManager2.getInstance().consumePurchase(products.get(0));

					c.h().f().post(new Runnable()
					{
						public void run()
						{
							dialog.dismiss();
						}
					});
				}
			}
		});
	}


	/**
	 * Creates a WaitDialog only when none is held, so repeated purchase taps reuse it. Cancelling
	 * it hides it, clears isOpen and dismisses the offer dialog.
	 */
	private void showWaitDialog()
	{
		if(waitDialog == null)
		{
			String waitTitle = c.h().b().getResources().getString(R.string.pleaseWaitText);
			waitDialog = new WaitDialog(new WaitDialog.Callback()
			{
				@Override
				public void onCancelled()
				{
					hideWaitDialog();
					SoundManager.playEffect(R.raw.mouse_click);
					isOpen = false;
					dialog.dismiss();
				}
			}, waitTitle);
		}
	}

	/**
	 * Nulling the field lets the next showWaitDialog build a fresh one; a second call does
	 * nothing.
	 */
	private void hideWaitDialog()
	{
		if(waitDialog != null)
		{
			waitDialog.dismiss();
			waitDialog = null;
		}
	}

	/**
	 * Error exit of the store flow: shows the error dialog for the code, drops the wait dialog and
	 * clears isOpen itself, since this method does not dismiss the offer dialog.
	 */
	private void finishWithCode(int errorCode)
	{
		WindowUtils.showErrorDialog(errorCode);
		hideWaitDialog();
		isOpen = false;
	}

	/**
	 * Binds the prize strip's arrows to the shared scroll helpers and starts with the left arrow
	 * greyed, as the strip begins at scroll 0.
	 */
	private void setupPrizeArrows() {
		final HorizontalScrollView scrollView = (HorizontalScrollView)dialog.findViewById(R.id.prize_scroll_view);
		arrowLeft = (ImageView)dialog.findViewById(R.id.arrowLeft);
		arrowRight = (ImageView)dialog.findViewById(R.id.arrowRight);

		arrowLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				scrollPrevious(scrollView, arrowLeft, arrowRight, prizeListLayout);
			}
		});

		arrowRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				scrollNext(scrollView, arrowLeft, arrowRight, prizeListLayout);
			}
		});
		// Saturation 0 gives a greyscale filter; a greyed arrow marks the end the strip cannot
		// scroll past.
		final ColorMatrix matrix=new ColorMatrix();
		matrix.setSaturation(0);

		final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		arrowLeft.setColorFilter(filter);

		// Each touch recomputes arrow state from the current offset and returns false so the
		// scroll view still scrolls. Content width is taken as first cell width times count, e.g.
		// 4 cells of 120 px in a 300 px view reach the right end at scrollX 180, since 180 + 300
		// >= 480.
		scrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(prizeListLayout.getChildCount() > 0) {
					if(scrollView.getScrollX() == 0) {
						arrowLeft.setColorFilter(filter);
						arrowRight.setColorFilter(null);
					}
					else if(scrollView.getScrollX()+scrollView.getWidth() >= prizeListLayout.getChildAt(0).getWidth()*prizeListLayout.getChildCount()){
						arrowLeft.setColorFilter(null);
						arrowRight.setColorFilter(filter);
					}
					else {
						arrowLeft.setColorFilter(null);
						arrowRight.setColorFilter(null);
					}
				}
				return false;
			}
		});
	}

	/**
	 * Same arrangement for the offer strip, plus hiding topArrowLayout when all cells fit within
	 * the view's width.
	 */
	private void setupTopArrows() {
		final HorizontalScrollView scrollView = (HorizontalScrollView)dialog.findViewById(R.id.horizontalScrollView);
		bottomArrowLeft = (ImageView)dialog.findViewById(R.id.bottomArrowLeft);
		bottomArrowRight = (ImageView)dialog.findViewById(R.id.bottomArrowRight);

		bottomArrowLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				scrollPrevious(scrollView, bottomArrowLeft, bottomArrowRight, topCellsLayout);
			}
		});

		bottomArrowRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				scrollNext(scrollView, bottomArrowLeft, bottomArrowRight, topCellsLayout);
			}
		});
		final ColorMatrix matrix=new ColorMatrix();
		matrix.setSaturation(0);

		final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		bottomArrowLeft.setColorFilter(filter);

		if(scrollView.getWidth() >= topCellsLayout.getChildAt(0).getWidth()*topCellsLayout.getChildCount())
			topArrowLayout.setVisibility(View.GONE);

		scrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(topCellsLayout.getChildCount() > 0) {
					if(scrollView.getScrollX() == 0) {
						bottomArrowLeft.setColorFilter(filter);
						bottomArrowRight.setColorFilter(null);
					}
					else if(scrollView.getScrollX()+scrollView.getWidth() >= topCellsLayout.getChildAt(0).getWidth()*topCellsLayout.getChildCount()){
						bottomArrowLeft.setColorFilter(null);
						bottomArrowRight.setColorFilter(filter);
					}
					else {
						bottomArrowLeft.setColorFilter(null);
						bottomArrowRight.setColorFilter(null);
					}
				}
				return false;
			}
		});
	}

	/**
	 * Moves one cell left with snapping: with 100 px cells, scroll 250 goes to 200, back to the
	 * cell edge, and scroll 200 goes to 100; at 0 nothing moves. All cells are taken to be as wide
	 * as the first, which must be nonzero for the modulo, and the arrows are then recoloured for
	 * the new offset.
	 */
	private void scrollPrevious(HorizontalScrollView scrollView,ImageView arrowLeft,ImageView arrowRight,LinearLayout list) {
		int scroll = scrollView.getScrollX();
		if(list.getChildCount() > 0) {
			ColorMatrix matrix=new ColorMatrix();
			matrix.setSaturation(0);
			final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
			int sellSize = list.getChildAt(0).getWidth();
			int delta = scroll%sellSize;
			if(delta != 0)
				scrollView.scrollTo(scroll-delta, scrollView.getScrollY());
			else {
				if(delta == 0 && scroll != 0)
					scrollView.scrollTo(scroll-sellSize, scrollView.getScrollY());
			}
			if(scrollView.getScrollX() == 0) {
				arrowLeft.setColorFilter(filter);
				arrowRight.setColorFilter(null);
			}
			else if(scrollView.getScrollX()+scrollView.getWidth() >= sellSize*list.getChildCount()){
				arrowRight.setColorFilter(filter);
				arrowLeft.setColorFilter(null);
			}
			else {
				arrowLeft.setColorFilter(null);
				arrowRight.setColorFilter(null);
			}
		}
	}

	/**
	 * Moves right to the next cell edge: delta is the cell width minus the offset into the current
	 * cell, so with 100 px cells scroll 250 goes to 300 and an aligned scroll of 200 moves a full
	 * cell to 300. scrollTo clamps at the end of the content, where the right arrow becomes
	 * greyed.
	 */
	private void scrollNext(HorizontalScrollView scrollView,ImageView arrowLeft,ImageView arrowRight,LinearLayout list) {
		int scroll = scrollView.getScrollX();
		if(list.getChildCount() > 0) {
			ColorMatrix matrix=new ColorMatrix();
			matrix.setSaturation(0);
			final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
			int sellSize = list.getChildAt(0).getWidth();
			int delta =sellSize-scroll%sellSize;
			if(delta != 0)
				scrollView.scrollTo(scroll+delta, scrollView.getScrollY());
			else {
				if(delta == 0 && scroll != 0)
					scrollView.scrollTo(scroll + sellSize, scrollView.getScrollY());
			}
			if(scrollView.getScrollX() == 0) {
				arrowLeft.setColorFilter(filter);
				arrowRight.setColorFilter(null);
			}
			else if(scrollView.getScrollX()+scrollView.getWidth() >= sellSize*list.getChildCount()){
				arrowRight.setColorFilter(filter);
				arrowLeft.setColorFilter(null);
			}
			else {
				arrowLeft.setColorFilter(null);
				arrowRight.setColorFilter(null);
			}
		}
	}


}
