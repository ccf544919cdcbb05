/*
 * Shows the trader's shop as a modal dialog with two tabs: a shop grid of the current stock,
 * bought with resources, and a catalog grid of every blueprint and resource the trader config
 * lists. The static show method lets only one window exist at a time, and close, run when the
 * dialog is dismissed, clears that flag, removes the two event-bus listeners and stops the refresh
 * executor. A one-second scheduled task calls updateView, which lets the TraderBuilding model
 * update its state and switches the layout between the trader's home and away states. Purchases go
 * through buyItem or the bought event: each marks the item map's "sold" entry, hands the list back
 * to the model and, once no item is unsold, sends the trader away on a new timer. onOkClicked
 * spends 5 money either to reroll the stock or to call the trader back.
 */
package com.garsanex.android.island.ac.trader;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.CountdownDialog;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.building.TraderBuilding;
import com.garsanex.android.island.dialogs.MoneyTypeActions;
import com.garsanex.android.island.dialogs.WarehouseDialog;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

/**
 * Instances are created only through show, which posts the private constructor; nothing keeps a
 * reference to the window except the dialog, the listeners and the executor that the constructor
 * wires to it.
 */
public class TraderWindow
{
	static private final String TAG = "TraderWindow";
	/**
	 * Set by show before the window is built and cleared only in close, so a second show call
	 * while a window is open or still pending does nothing.
	 */
	static private boolean shown = false;
	private final Dialog dialog;
	private GridView catalogGrid;
	private TraderCatalogAdapter catalogAdapter;
	private GridView shopGrid;
	private TraderShopAdapter shopAdapter;
	private final RelativeLayout catalogLayout;
	private final RelativeLayout shopLayout;
	private RelativeLayout inOutLayout;
	private TextView priceText;
	private TextView titleText;
	private Button okButton;
	private TextView updateText;
	private ImageView traderAvatar;
	private ImageView traderAvatarInactive;
	private ImageView glassAvatar;
	private ImageView soldImage;
	private TextView infoTextUp;
	private RelativeLayout bottomLayout;
	/**
	 * Single-thread scheduler whose only job is to call updateView once per second; close shuts it
	 * down.
	 */
	private ScheduledThreadPoolExecutor refreshExecutor;
	/**
	 * Kept as a field so close can remove exactly this instance from the EventBus.
	 */
	private EventListener boughtListener;
	private EventListener updateListener;
	private boolean loaded;

	/**
	 * Current shop stock, one HashMap per offer with keys such as name, resources and sold, plus
	 * isBlueprint and partNum for blueprints; the shop grid reads it directly, and after each
	 * change the same list is handed back to the model with setShopContent.
	 */
	private ArrayList<Object> items;
	/**
	 * Names in the same order as items; rebuilt every time items is replaced so that the shop
	 * adapter can index it by position.
	 */
	private ArrayList<String> itemNames = new ArrayList<String>();

	private TraderBuilding traderModel;
	/**
	 * 0 is the shop tab and 1 the catalog tab; because the field is static, the last choice
	 * survives closing and is checked on the radio group again when the window reopens.
	 */
	private static int selectedTab;
	Random random = new Random();

	/**
	 * Builds the whole window: finds the views, loads the avatars, binds both adapters, shows the
	 * dialog, starts the one-second refresh and registers the listeners. The shop adapter's
	 * constructor fills items, so it must be created before updateView or any listener that reads
	 * items.
	 */
	private TraderWindow(final TraderBuilding tradBuild)
	{
		loaded = false;
		traderModel = tradBuild;
		dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.dealer_shop_window);

		catalogGrid = (GridView) dialog.findViewById(R.id.gridview);
		catalogAdapter = new TraderCatalogAdapter(c.h().b());

		catalogGrid.setAdapter(catalogAdapter);

		shopGrid = (GridView) dialog.findViewById(R.id.shop_dealer_gridView);
		shopAdapter = new TraderShopAdapter(c.h().b());
		shopGrid.setAdapter(shopAdapter);

		catalogLayout = (RelativeLayout) dialog.findViewById(R.id.catalog_layout);
		shopLayout = (RelativeLayout) dialog.findViewById(R.id.shop_layout);
		inOutLayout = (RelativeLayout) dialog.findViewById(R.id.in_out_layout);
		priceText = (TextView) dialog.findViewById(R.id.textView2);
		titleText = (TextView) dialog.findViewById(R.id.textView1);
		okButton = (Button) dialog.findViewById(R.id.btn_ok);
		updateText = (TextView) dialog.findViewById(R.id.textView6);
		traderAvatar = (ImageView) dialog.findViewById(R.id.imageView1);
		traderAvatarInactive = (ImageView) dialog.findViewById(R.id.ImageView01);
		glassAvatar = (ImageView) dialog.findViewById(R.id.imageView10);

		Bitmap bitmap = null;
		// Avatar images are scaled by screen density, e.g. a 60-pixel-wide asset at density 1.5
		// becomes 90 pixels wide.
		float density = c.h().b().getResources().getDisplayMetrics().density;

		// If loading throws, bitmap stays null and the layout's own image is kept; if only the
		// scaling throws, the unscaled image is still set below.
		try {
			bitmap = ServiceLocator.getAssetLoader().loadBitmap("glassAvatar.png");
			bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * density),
					(int) (bitmap.getHeight() * density), true);
		} catch (Exception e) {
		}
		if (bitmap != null) {
			glassAvatar.setImageBitmap(bitmap);
		}

		soldImage = (ImageView) dialog.findViewById(R.id.sold_image);

		bitmap = null;
		try {
			bitmap = ServiceLocator.getAssetLoader().loadBitmap("ipad/traderAvatar.png");
			bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * density),
					(int) (bitmap.getHeight() * density), true);
		} catch (Exception e) {
			Log.e(TAG, "icon lost: ipad/traderAvatar.png");
		}
		if (bitmap != null) {
			traderAvatar.setImageBitmap(bitmap);
		}

		bitmap = null;
		try {
			bitmap = ServiceLocator.getAssetLoader().loadBitmap("ipad/traderAvatarInactive.png");
			bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * density),
					(int) (bitmap.getHeight() * density), true);
		} catch (Exception e) {
			Log.e(TAG, "icon lost: ipad/traderAvatarInactive.png");
		}
		if (bitmap != null) {
			traderAvatarInactive.setImageBitmap(bitmap);
		}

		infoTextUp = (TextView) dialog.findViewById(R.id.info_text_up);
		bottomLayout = (RelativeLayout) dialog.findViewById(R.id.bottom_layout);

		// Fills the header texts and panel visibility once before the dialog appears, so the first
		// frame does not wait for the scheduled refresh.
		updateView();
		dialog.show();

		// The first scheduled refresh runs 1000 ms after this point and then every 1000 ms on a
		// background thread; updateView itself posts its view work to the UI thread.
		refreshExecutor = new ScheduledThreadPoolExecutor(1);
		refreshExecutor.scheduleAtFixedRate(new Runnable()
		{
			@Override public void run()
			{
				updateView();
			}
		}, 1000, 1000, TimeUnit.MILLISECONDS);

		// Each tab button's tag is its index in this array, and that index is what the click
		// handler stores in selectedTab.
		final int [] tabs = new int [] {R.id.shop_dealer_tab, R.id.catalog_dealer_tab};

		for (int i = 0; i < tabs.length; ++i) {
			dialog.findViewById(tabs[i]).setTag(i);
		}

		// Changing selectedTab here only scrolls the matching grid back to the top; the panels
		// switch to the new tab on the next updateView run, at most one second later.
		View.OnClickListener tabListener = new View.OnClickListener() {
			@Override public void onClick(View v)
			{
				SoundManager.playEffect(R.raw.mouse_click);
				selectedTab = (Integer)v.getTag();
				if(traderModel.isHome()) {
					switch(selectedTab) {
						case 0:
							shopGrid.setSelection(0);
							break;
						case 1:
							catalogGrid.setSelection(0);
							break;
						default: break;
					}
				} else {
					switch(selectedTab) {
						case 0: break;
						case 1:
							catalogGrid.setSelection(0);
							break;
						default: break;
					}
				}
			}
		};

		for(int i = 0; i < tabs.length; ++i) {
			RadioButton b = (RadioButton) dialog.findViewById(tabs[i]);
			b.setOnClickListener(tabListener);
		}

		((RadioGroup) dialog.findViewById(R.id.tabs)).check(tabs[selectedTab]);

		((Button) dialog.findViewById(R.id.button_close)).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v)
			{
				dialog.cancel();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				onOkClicked();
			}
		});

		// Android's cancel also dismisses the dialog, so every way of closing ends here, and close
		// is what releases the listeners and the executor.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override public void onDismiss(DialogInterface dialog)
			{
				c.h().f().a(new Runnable() {
					@Override public void run()
					{
						close();
					}
				});
			}
		});

		// Cancel, from the close button or back, only adds the click sound; cleanup is left to the
		// dismiss listener above.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override public void onCancel(DialogInterface dialog)
			{
				c.h().f().a(new Runnable() {
					@Override public void run()
					{
						playClickSound();
					}
				});
			}
		});

		// Handles a purchase reported through the event bus; data must be one of the HashMaps
		// inside items, because marking it sold has to change the shop list that is stored and
		// redrawn.
		boughtListener = new EventListener("NotifyTradershopItemBought") {
			@Override public void onEvent(Object sender, final Object data)
			{

				// If the trader has already left, an error is shown and the item is not marked as
				// sold.
				if (!traderModel.isHome()) {
					WindowUtils.showCantCompleteError();
				} else {
					// Warehouse tab that the message button opens: 3 for a blueprint, 1 for
					// anything else.
					final int slot = ((HashMap)data).containsKey("isBlueprint") && (Boolean)((HashMap)data).get("isBlueprint") ? 3 : 1;

					MessageDialog.showMessage(c.h().b().getString(R.string.resourcesBuyingTitle),
							c.h().b().getString(R.string.scrollBoughtText), null, null, c.h().b().getString(R.string.toWarehouse), new MessageDialog.Callback() {
								@Override public void onClick()
								{
									dialog.dismiss();
									WarehouseDialog.show(slot);
								}
							}, null	);

					items.indexOf(data);

					((HashMap)data).put("sold", new String("true"));

					AchievementManager.getInstance().increaseCounter(1, "count_trader_buying");
					// Stores the modified list back into the model before the grid is redrawn.
					traderModel.setShopContent(items);
					shopAdapter.notifyDataSetChanged();

					// The flag turns true as soon as one item still reads "false", so the block
					// after the loop runs only when every item is sold; e.g. with three items all
					// "true" it stays false and the trader leaves.
					boolean allBought = false;
					for(int index = 0; index < items.size(); index++) {
						if(((String) ((HashMap)items.get(index)).get("sold")).equals("false")) {
							allBought = true;
						}
					}

					if(!allBought) {
						// A positive server value turns on the shorter-return buff before the away
						// timer starts.
						if(ServiceLocator.getServerStore().getValue("global_decrease_leo_time_to_return_buff") > 0) {
							traderModel.setBuffLeoReturnActivated(true);
						}
						// Sends the trader away: the timer is reset, home is cleared, a new timer
						// of getUpgradePayTime starts and the model's stock is refreshed.
						traderModel.resetTimer();
						traderModel.setHome(false);
						traderModel.startTimer(traderModel.getUpgradePayTime());
						traderModel.refreshShop();
					}

				}
			}
		};

		EventBus.getInstance().addListener(boughtListener);

		// Lets other code ask for the grid to be reread from the model: reloadItems replaces items
		// and itemNames, then the adapter redraws.
		updateListener = new EventListener("NotifyTraderShopUpdateGridView") {
			@Override public void onEvent(Object sender, Object data)
			{
				reloadItems();
				shopAdapter.notifyDataSetChanged();
			}
		};

		EventBus.getInstance().addListener(updateListener);

		dialog.show();
	}

	/**
	 * Opens the trader window unless one is already shown or pending. The flag is set before the
	 * constructor is posted, so repeated calls before the window exists still create only one
	 * window.
	 */
	static public void show(final TraderBuilding tr)
	{
		if(!shown) {
			shown = true;
			d.b().a(false);
			c.h().r();

			c.h().f().post(new Runnable() {
				@Override
				public void run() {
					new TraderWindow(tr);
				}
			});
		}
	}

	/**
	 * Undoes show. After the d.b().a(true) call it returns early if the flag is already clear;
	 * otherwise it clears the flag, removes both listeners, stops further refresh runs and calls
	 * c.h().s().
	 */
	private void close()
	{
		d.b().a(true);
		if(!shown) return;
		shown = false;
		EventBus.getInstance().removeListener(boughtListener);
		EventBus.getInstance().removeListener(updateListener);
		refreshExecutor.shutdownNow();
		c.h().s();
	}

	/**
	 * Lists every catalog entry from the trader config, blueprints first and then resources, with
	 * crystal_glue always added as the last resource. Entries that have a hideInCatalog key are
	 * skipped whatever its value is.
	 */
	public class TraderCatalogAdapter extends BaseAdapter
	{
		private Context context;
		private ArrayList<String> resourceNames;
		private ArrayList<String> blueprintNames;
		/**
		 * Decoded icons keyed by asset path; the soft references let the garbage collector reclaim
		 * the bitmaps, in which case getView decodes them again.
		 */
		HashMap<String, SoftReference<Bitmap>> bitmapCache;

		public TraderCatalogAdapter(Context c)
		{
			super();
			context = c;
			resourceNames = new ArrayList<String>();
			blueprintNames = new ArrayList<String>();
			bitmapCache = new HashMap<String, SoftReference<Bitmap>>();

			HashMap<String, Object> traderShop = GameConfig.getInstance().getTraderShop();
			// Resources come as a list of groups; the groups are flattened in order into
			// resourceNames.
			ArrayList<ArrayList<HashMap>> resources = (ArrayList)traderShop.get("resources");
			ArrayList<HashMap> bps = (ArrayList<HashMap>)traderShop.get("blueprint");

			for(HashMap bp : bps) {
				if(!bp.containsKey("hideInCatalog")) { blueprintNames.add((String)bp.get("name")); }
			}

			for(ArrayList<HashMap> resArray : resources) {
				for (HashMap resourceData : resArray) {
					if(!resourceData.containsKey("hideInCatalog")) {
						resourceNames.add((String) resourceData.get("name"));
					}
				}
			}
			resourceNames.add("crystal_glue");
		}

		/**
		 * One cell per blueprint plus one per resource, crystal_glue included.
		 */
		public int getCount()
		{
			return (resourceNames.size() + blueprintNames.size());
		}

		/**
		 * No item objects or ids are provided; getView works from the position alone.
		 */
		public Object getItem(int arg0)
		{
			return null;
		}

		public long getItemId(int arg0)
		{
			return 0;
		}

		/**
		 * Positions below blueprintNames.size() are blueprints, and higher positions map into
		 * resourceNames; e.g. with 4 blueprints, position 5 shows resourceNames index 1.
		 */
		public View getView(final int position, View view, ViewGroup arg2)
		{
			if(view == null)
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.trader_catalog_cell, arg2, false);
			} else {
				// the cell already shows this tab and position
				Integer tag = (Integer)view.getTag();
				// The tag packs the tab into the bits above 16 and the position into the low 16
				// bits, e.g. tab 1 and position 3 give 65539; a recycled cell whose tag matches is
				// returned without being rebound.
				if(tag != null && tag == ((selectedTab << 16) | position)) {
					return view;
				}
			}

			view.setTag(new Integer((selectedTab << 16) | position));

			TextView titleTextView = (TextView)view.findViewById(R.id.titleTextView);
			TextView descTextView = (TextView)view.findViewById(R.id.descTextView);
			ImageView imageView1 = (ImageView)view.findViewById(R.id.imageView1);

			Resources res = c.h().b().getResources();

			if(position < blueprintNames.size()) {
				final String blueprintName = blueprintNames.get(position);
				titleTextView.setText(IslandGameController.getLocalizedString(blueprintName));
				descTextView.setText(String.format(res.getString(R.string.resources_blueprint_description),
						IslandGameController.getLocalizedString(blueprintName)));

				try {
					// Blueprint icon paths from the blueprint manager are relative to the icons
					// folder, while resource icon paths below are used as given.
					String givenPath = "icons/" + ServiceLocator.getUserProfile().getBlueprintManager().getBlueprintIconPath(blueprintName);
					Bitmap bitmap = null;
					SoftReference<Bitmap> cached = bitmapCache.get(givenPath);
					if (cached != null) {
						bitmap = cached.get();
					}

					// On a cache miss or a reclaimed reference the icon is decoded from the asset
					// stream and cached; a decode that returns null is cached as an empty
					// reference, so it is decoded again next time.
					if (bitmap == null) {
						bitmap = BitmapFactory.decodeStream(
								ServiceLocator.getAssetLoader().openStream(givenPath));

						bitmapCache.put(givenPath, new SoftReference<Bitmap>(bitmap));
					}
					imageView1.setImageBitmap(bitmap);
				}
				catch(IOException ex) {
					ex.printStackTrace();
				}

			} else {
				final String resourceName = resourceNames.get(position - blueprintNames.size());
				// Only resource cells react to a tap on the icon, by showing that resource's info.
				imageView1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						WindowUtils.showItemInfo(resourceName);
					}
				});

				titleTextView.setText(IslandGameController.getLocalizedString(ServiceLocator.getUserProfile().getResourceManager().getResourceTitle(resourceName)));
				// The description comes from the localized key resource_<name>_description.
				descTextView.setText(IslandGameController.getLocalizedString(String.format("resource_%s_description", resourceName)));

				try {
					String givenPath = ServiceLocator.getUserProfile().getResourceManager().getResourceIconPath(resourceName);
					Bitmap bitmap = null;
					SoftReference<Bitmap> cached = bitmapCache.get(givenPath);
					if (cached != null) {
						bitmap = cached.get();
					}

					if (bitmap == null) {
						bitmap = BitmapFactory.decodeStream(
								ServiceLocator.getAssetLoader().openStream(givenPath));

						bitmapCache.put(givenPath, new SoftReference<Bitmap>(bitmap));
					}
					imageView1.setImageBitmap(bitmap);
				}
				catch(IOException ex) {
					ex.printStackTrace();
				}
			}
			return view;
		}
	}

	/**
	 * Draws the current stock straight from the outer items list, so replacing items and calling
	 * notifyDataSetChanged is enough to redraw it; each cell shows the item, up to three price
	 * slots and either a buy button or a sold mark.
	 */
	public class TraderShopAdapter extends BaseAdapter
	{
		private Context context;
		HashMap<String, SoftReference<Bitmap>> bitmapCache;

		public TraderShopAdapter(Context c)
		{
			super();
			context = c;
			bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
			// Filling items here makes sure it is set before the grid first asks for getCount.
			reloadItems();
		}

		public int getCount()
		{
			return items.size();
		}

		public Object getItem(int arg0)
		{
			return null;
		}

		public long getItemId(int arg0)
		{
			return 0;
		}

		/**
		 * Unlike the catalog, every call rebinds the cell in full, since sold state and resource
		 * counts change while the window is open; the tag is still written in the same packed
		 * form.
		 */
		public View getView(final int position, View view, ViewGroup arg2)
		{
			if(view == null)
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.trader_shop_cell, arg2, false);
			}

			view.setTag(new Integer((selectedTab << 16) | position));

			TextView titleTextView = (TextView)view.findViewById(R.id.titleTextView);
			TextView descTextView = (TextView)view.findViewById(R.id.descTextView);
			final ImageView imageView1 = (ImageView) view.findViewById(R.id.imageView1);
			ImageView imageView2 = (ImageView) view.findViewById(R.id.imageView6);
			ImageView imageView3 = (ImageView) view.findViewById(R.id.ImageView01);
			ImageView imageView4 = (ImageView) view.findViewById(R.id.ImageView03);
			ImageView imageView5 = (ImageView) view.findViewById(R.id.panel_border);
			ImageView imageView6 = (ImageView) view.findViewById(R.id.ImageView02);
			ImageView imageView7 = (ImageView) view.findViewById(R.id.ImageView04);

			// The three affordable marks are hidden first because a recycled cell may still show
			// them for another item; each is shown again only when the player holds enough of that
			// resource.
			imageView5.setVisibility(View.INVISIBLE);
			imageView6.setVisibility(View.INVISIBLE);
			imageView7.setVisibility(View.INVISIBLE);

			TextView resText1 = (TextView) view.findViewById(R.id.textView1);
			TextView resText2 = (TextView) view.findViewById(R.id.TextView01);
			TextView resText3 = (TextView) view.findViewById(R.id.TextView02);

			RelativeLayout ring = (RelativeLayout) view.findViewById(R.id.ring_layout);
			RelativeLayout sphell = (RelativeLayout) view.findViewById(R.id.shell_layout);
			RelativeLayout pearl = (RelativeLayout) view.findViewById(R.id.perl_layout);

			final String name = itemNames.get(position);
			Resources res = c.h().b().getResources();
			final HashMap item = (HashMap)items.get(position);
			final String itemName = (String)item.get("name");
			String blueprintNum = "";

			// A blueprint's description includes its part number, which is parsed from the partNum
			// string, e.g. "2" becomes 2.
			if(item.containsKey("isBlueprint") && (Boolean)item.get("isBlueprint")) {
				blueprintNum = (String)item.get("partNum");
				titleTextView.setText(IslandGameController.getLocalizedString(itemName));
				descTextView.setText(IslandGameController.getLocalizedString
						(String.format(res.getString(R.string.blueprintDescription),
								Integer.parseInt(blueprintNum),
								IslandGameController.getLocalizedString(itemName))));
			} else {
				titleTextView.setText(IslandGameController.getLocalizedString(ServiceLocator.getUserProfile().getResourceManager().getResourceTitle(itemName)));
				descTextView.setText(IslandGameController.getLocalizedString(String.format("resource_%s_description", itemName)));
			}

			// Tapping the icon shows item info only for maps that have no isBlueprint key at all.
			imageView1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!item.containsKey("isBlueprint")) {
						WindowUtils.showItemInfo(itemName);
					}
				}
			});

			// Price map from resource name to amount as a String; its size picks the slot layout
			// below.
			HashMap resMap = (HashMap)item.get("resources");
			Set keys =  resMap.keySet();

			try {

				String givenPath = null;
				String key;

				// Blueprints are cached per name and part, e.g. name "x" with part "2" gives key
				// "x_2", since the bitmap is fetched by both; resources are cached by name alone.
				if (item.containsKey("isBlueprint") && (Boolean)item.get("isBlueprint")) {
					key = itemName + "_" + blueprintNum;
				} else {
					givenPath = ServiceLocator.getUserProfile().getResourceManager().getResourceIconPath(itemName);
					key = itemName;
				}


				Bitmap bitmap = null;
				SoftReference<Bitmap> cached = bitmapCache.get(key);
				if (cached != null) {
					bitmap = cached.get();
				}

				// Blueprint bitmaps come from the blueprint manager, and resource bitmaps are
				// decoded from their icon path.
				if (bitmap == null) {
					if (item.containsKey("isBlueprint") && (Boolean)item.get("isBlueprint")) {
						bitmap = ServiceLocator.getUserProfile().getBlueprintManager().getBlueprintBitmap(itemName, blueprintNum);
					} else {
						bitmap = BitmapFactory.decodeStream(
								ServiceLocator.getAssetLoader().openStream(givenPath));
					}

					bitmapCache.put(key, new SoftReference<Bitmap>(bitmap));
				}
				imageView1.setImageBitmap(bitmap);
			}
			catch(IOException ex) {
				Log.e(TAG, "icon lost");
				ex.printStackTrace();
			}

			// One price uses only the middle slot; three prices fill the left, middle and right
			// slots in the key set's iteration order; any other count hides all three slots.
			switch(keys.size()) {
				case 0:
					ring.setVisibility(View.INVISIBLE);
					sphell.setVisibility(View.INVISIBLE);
					pearl.setVisibility(View.INVISIBLE);
					break;
				case 1:
					ring.setVisibility(View.INVISIBLE);
					sphell.setVisibility(View.VISIBLE);
					pearl.setVisibility(View.INVISIBLE);
					Iterator<String> itrg = keys.iterator();
					for(;itrg.hasNext();) {
						final String resourceName = itrg.next();
						String price = (String)resMap.get(resourceName);
						long count = ServiceLocator.getUserProfile().getResourceManager().getResourceCount(resourceName);
						// The amount is red when the player is short, and then reads held/needed,
						// e.g. 2 held of 5 needed shows "2/5"; an affordable price shows just "5".
						if(Long.parseLong(price) > count) {
							resText2.setTextColor(Color.RED);
						} else {
							resText2.setTextColor(Color.BLACK);
						}

						if(count >= Long.parseLong(price)) {
							resText2.setText(price);
						} else {
							resText2.setText(String.valueOf(count) + '/' + price);
						}
						try {
							imageView3.setImageBitmap(BitmapFactory.decodeStream(
									ServiceLocator.getAssetLoader().openStream("icons/resources/trader/" + resourceName + ".png")));
						} catch(Exception e) {
							Log.e(TAG, "icon lost: resources/trader/" + resourceName + ".png");
						}
						if(count >= Long.parseLong(price)) {
							imageView6.setVisibility(View.VISIBLE);
						}
					}
					break;
				case 3:
					ring.setVisibility(View.VISIBLE);
					sphell.setVisibility(View.VISIBLE);
					pearl.setVisibility(View.VISIBLE);
					// Counts the filled slots so that the first, second and third keys go to
					// resText1, resText2 and resText3 with their matching icons and marks.
					int index = 0;

					Iterator<String> itr = keys.iterator();
					for(;itr.hasNext();)
					{
						final String resourceName = itr.next();
						String price = null;
						long count = 0;
						switch(index) {
							case 0:
								price = (String)resMap.get(resourceName);
								count = ServiceLocator.getUserProfile().getResourceManager().getResourceCount(resourceName);
								if(count >= Long.parseLong(price)) {
									resText1.setText(price);
								} else {
									resText1.setText(String.valueOf(count) + '/' + price);
								}
								if(Long.parseLong(price) > count) {
									resText1.setTextColor(Color.RED);
								} else {
									resText1.setTextColor(Color.BLACK);
								}

								try{
									imageView2.setImageBitmap(BitmapFactory.decodeStream(
											ServiceLocator.getAssetLoader().openStream("icons/resources/trader/" + resourceName + ".png")));
								} catch(Exception e) {
									Log.e(TAG, "icon lost: icons/resources/trader/" + resourceName + ".png");
								}
								if(count >= Long.parseLong(price)) {
									imageView5.setVisibility(View.VISIBLE);
								}

								++index;
								break;
							case 1:
								price = (String)resMap.get(resourceName);
								count = ServiceLocator.getUserProfile().getResourceManager().getResourceCount(resourceName);
								if(count >= Long.parseLong(price)) {
									resText2.setText(price);
								} else {
									resText2.setText(String.valueOf(count) + '/' + price);
								}
								if(Long.parseLong(price) > count) {
									resText2.setTextColor(Color.RED);
								} else {
									resText2.setTextColor(Color.BLACK);
								}

								try {
									imageView3.setImageBitmap(BitmapFactory.decodeStream(
											ServiceLocator.getAssetLoader().openStream("icons/resources/trader/" + resourceName + ".png")));
								} catch(Exception e) {
									Log.e(TAG, "icon lost: icons/resources/trader/" + resourceName + ".png");
								}
								if(count >= Long.parseLong(price)) {
									imageView6.setVisibility(View.VISIBLE);
								}
								++index;
								break;
							case 2:
								price = (String)resMap.get(resourceName);
								count = ServiceLocator.getUserProfile().getResourceManager().getResourceCount(resourceName);
								if(count >= Long.parseLong(price)) {
									resText3.setText(price);
								} else {
									resText3.setText(String.valueOf(count) + '/' + price);
								}
								if(Long.parseLong(price) > count) {
									resText3.setTextColor(Color.RED);
								} else {
									resText3.setTextColor(Color.BLACK);
								}

								try {
									imageView4.setImageBitmap(BitmapFactory.decodeStream(
											ServiceLocator.getAssetLoader().openStream("icons/resources/trader/" + resourceName + ".png")));
								} catch(Exception e) {
									Log.e(TAG, "icon lost: icons/resources/trader/" + resourceName + ".png");
								}
								if(count >= Long.parseLong(price)) {
									imageView7.setVisibility(View.VISIBLE);
								}

								break;
						}
					}
					break;
				default:
					ring.setVisibility(View.INVISIBLE);
					sphell.setVisibility(View.INVISIBLE);
					pearl.setVisibility(View.INVISIBLE);
					break;
			}

			ImageView soldImage = (ImageView) view.findViewById(R.id.sold_image);
			Button bb = (Button) view.findViewById(R.id.button1);
			// "true" shows the sold mark and hides the buy button; any other value shows the
			// button.
			String isSold = (String)item.get("sold");
			if(isSold.equals("true")) {
				soldImage.setVisibility(View.VISIBLE);
				bb.setVisibility(View.INVISIBLE);
			}
			else {
				soldImage.setVisibility(View.GONE);
				bb.setVisibility(View.VISIBLE);
			}
			// The tap re-reads sold when it happens and buys only while the trader is home; here a
			// missing sold value counts as unsold.
			bb.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					Object b = item.get("sold");
					if(b == null || !CommonUtils.toBoolean(b)) {
						if(traderModel.isHome())
							buyItem(item, position);
					}
				}
			});

			return view;
		}
	}

	public void playClickSound()
	{
		SoundManager.playEffect(R.raw.mouse_click);
	}

	/**
	 * Takes the stock stored in the model via getRepairSpeedup; an empty list makes it generate
	 * new stock and store that with setShopContent. itemNames is rebuilt in both cases so its
	 * order matches items.
	 */
	private void reloadItems()
	{
		itemNames = new ArrayList<>();
		items = traderModel.getRepairSpeedup();

		if (items.size() == 0 || items == null){
			itemNames.clear();
			items.clear();
			items = traderModel.generateStock();

			for(HashMap tr : (ArrayList<HashMap>)(ArrayList)items) {
				String resourceName = (String)tr.get("name");
				itemNames.add(resourceName);
			}

			traderModel.setShopContent(items);
		}else {
			for (Object o : items){
				String resourceName = (String)((HashMap) o).get("name");
				itemNames.add(resourceName);
			}
		}
	}

	/**
	 * Called from the executor thread as well as the constructor, so all work is posted with
	 * runOnUiThread. updateState runs first so that isHome and the elapsed time are current; e.g.
	 * an upgrade factor of 600 with 150 elapsed shows 450 through formatClockTime.
	 */
	private void updateView()
	{
		c.h().b().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				traderModel.updateState();

				if(traderModel.isHome()) {
					int needTime = traderModel.getUpgradeFactor() - (int) traderModel.getElapsedTime();
					priceText.setText(String.valueOf(CommonUtils.formatClockTime(needTime)));
					traderAvatar.setVisibility(View.VISIBLE);
					traderAvatarInactive.setVisibility(View.GONE);
					// The format string gets the fixed value 5.
					String text = String.format(c.h().b().getResources().getString(R.string.traderUpdateContentAll), 5);
					updateText.setText(text);
					titleText.setText(R.string.trader_shop_come_out);
					// Home: the shop tab shows the shop grid and the bottom layout, while the
					// catalog tab shows the catalog and hides the bottom layout.
					switch(selectedTab) {
						case 0:
							inOutLayout.setVisibility(View.GONE);
							shopLayout.setVisibility(View.VISIBLE);
							infoTextUp.setVisibility(View.VISIBLE);
							infoTextUp.setText(R.string.trader_info_text_up_shop);
							catalogLayout.setVisibility(View.INVISIBLE);
							bottomLayout.setVisibility(View.VISIBLE);
							break;
						case 1:
							inOutLayout.setVisibility(View.GONE);
							shopLayout.setVisibility(View.INVISIBLE);
							catalogLayout.setVisibility(View.VISIBLE);
							infoTextUp.setVisibility(View.VISIBLE);
							infoTextUp.setText(R.string.trader_info_text_up_catalog);
							bottomLayout.setVisibility(View.INVISIBLE);
							break;
					}
				} else {
					// Away: the clock counts down to the return time; the shop tab shows
					// inOutLayout instead of the shop grid, while the catalog tab looks the same
					// as at home.
					int needTime = traderModel.getReturnTime() - (int) traderModel.getElapsedTime();
					priceText.setText(String.valueOf(CommonUtils.formatClockTime(needTime)));
					traderAvatar.setVisibility(View.GONE);
					traderAvatarInactive.setVisibility(View.VISIBLE);
					titleText.setText(R.string.trader_shop_come_back);
					String text = String.format(c.h().b().getResources().getString(R.string.traderGoBack), 5);
					updateText.setText(text);

					switch(selectedTab) {
						case 0:
							inOutLayout.setVisibility(View.VISIBLE);
							infoTextUp.setVisibility(View.GONE);
							shopLayout.setVisibility(View.GONE);
							catalogLayout.setVisibility(View.INVISIBLE);
							bottomLayout.setVisibility(View.VISIBLE);
							break;
						case 1:
							inOutLayout.setVisibility(View.GONE);
							shopLayout.setVisibility(View.GONE);
							catalogLayout.setVisibility(View.VISIBLE);
							infoTextUp.setVisibility(View.VISIBLE);
							infoTextUp.setText(R.string.trader_info_text_up_catalog);
							bottomLayout.setVisibility(View.INVISIBLE);
							break;
					}

				}
			}
		});
	}

	/**
	 * The OK button rerolls the stock while the trader is home and calls the trader back while
	 * away. Both need at least 5 money; with less, a dialog offers a deposit through
	 * MoneyTypeActions.selectPiastres.
	 */
	private void onOkClicked()
	{
		final Resources res = c.h().b().getResources();

		GameConfig.getInstance();

		HashMap<String, Object> tr = GameConfig.getTraderShopMap();
		if(traderModel.isHome()) {
			if(ServiceLocator.getUserProfile().getMoney() >= 5L) {
				final String tit = c.h().b().getString(R.string.trader_shop_update_title);
				final String t = String.format(res.getString(R.string.trader_shop_update_text),
						(Integer)tr.get("updatePrice"));
				final String cancel = c.h().b().getString(R.string.buttonNoText);

				CountdownDialog.show(tit, t, c.h().b().getString(R.string.buttonYesText), new CountdownDialog.Callback() {
							@Override public void onClick()
							{

                                // isHome is checked again because the trader may have left while
                                // the confirmation was open.
                                if (!traderModel.isHome()) {
                                    WindowUtils.showCantCompleteError();
                                } else {
                                    // The old list is cleared and replaced by newly generated
                                    // stock, and itemNames is rebuilt from it before the money is
                                    // charged.
                                    itemNames.clear();
                                    items.clear();
                                    items = traderModel.generateStock();

                                    for (HashMap tr : (ArrayList<HashMap>) (ArrayList) items) {
                                        String resourceName = (String) tr.get("name");
                                        itemNames.add(resourceName);
                                    }

                                    ServiceLocator.getUserProfile().addMoney(-5L);
                                    EventLogger.getInstance().logEvent("egi", "type", "action",
                                            "cost", 5, "itemId", "traderContentUpdate");
                                    traderModel.setShopContent(items);
                                    AchievementManager.getInstance().increaseCounter(1, "count_trader_updated");
                                    // Scrolls back before and after the redraw; the posted
                                    // setSelection runs after the grid has handled the data
                                    // change.
                                    shopGrid.scrollTo(0, 0);
                                    shopGrid.setSelection(0);
                                    shopGrid.clearFocus();
                                    shopAdapter.notifyDataSetChanged();
                                    shopGrid.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            shopGrid.setSelection(0);
                                        }
                                    });
                                }

							}
						}, cancel, null);

			} else {
				final String t1 = c.h().b().getString(R.string.cantBuyRegionTitleError);
				final String t2 = c.h().b().getString(R.string.notEnoughMoney1Error);
				final String cancel = c.h().b().getString(R.string.buttonCancelText);

				MessageDialog.show(t1, t2, c.h().b().getString(R.string.depositMoneyText), new MessageDialog.Callback() {
					@Override public void onClick()
					{
						MoneyTypeActions.selectPiastres();
					}
				}, cancel, null);
			}
		} else {
			if(ServiceLocator.getUserProfile().getMoney() >= 5L) {
				String tit = c.h().b().getString(R.string.trader_shop_return_trader_title);
				String t = String.format(res.getString(R.string.trader_shop_return_trader_text),
						(Integer)tr.get("returnPrice"));
				String cancel = c.h().b().getString(R.string.buttonNoText);

				MessageDialog.show(tit, t, c.h().b().getString(R.string.buttonYesText), new MessageDialog.Callback() {
					@Override public void onClick()
					{
						// Checked again because the trader may have come back on its own while the
						// dialog was open.
						if(traderModel.isHome()) {
							WindowUtils.showCantCompleteError();
						} else {
							// Brings the trader home: reset timer, set home, start a timer of
							// getCurrentDuration, then charge 5 money and log it.
							traderModel.resetTimer();
							traderModel.setHome(true);
							traderModel.startTimer(traderModel.getCurrentDuration());
							ServiceLocator.getUserProfile().addMoney(-5L);
							EventLogger.getInstance().logEvent("egi", "type", "action",
									"cost", 5, "itemId", "traderContentUpdate");
							shopAdapter.notifyDataSetChanged();
						}
					}
				}, cancel, null);

			} else {
				final String t1 = c.h().b().getString(R.string.cantBuyRegionTitleError);
				final String t2 = c.h().b().getString(R.string.notEnoughMoney1Error);
				final String cancel = c.h().b().getString(R.string.buttonCancelText);

				MessageDialog.show(t1, t2, c.h().b().getString(R.string.depositMoneyText), new MessageDialog.Callback() {
					@Override public void onClick()
					{
						MoneyTypeActions.selectPiastres();
					}
				}, cancel, null);
			}
		}
	}

	/**
	 * Tries to buy one shop item with the player's resources. Only two price shapes are handled: a
	 * single resource, or three resources priced as golden_ring, shell and pearl; other sizes go
	 * straight to the all-sold check. When the player is short, an item window opens instead.
	 */
	private void buyItem(HashMap<String, Object> t, final int position)
	{
		String resourceName = (String)t.get("name");
		HashMap resMap = (HashMap)t.get("resources");
		Set keys =  resMap.keySet();
		Iterator it = null;
		switch(resMap.size()) {
			case 1:
				it = keys.iterator();
				for(;it.hasNext();) {
					String resource = (String) it.next();
					String price = (String)resMap.get(resource);

					// The price string is parsed on each use; the item is bought only if the held
					// count is at least the price.
					if(ServiceLocator.getUserProfile().getResourceManager().getResourceCount(resource) >= Long.parseLong(price)) {
						// The item is marked and the list stored before the resources move, so the
						// redraw already shows it as sold.
						t.put("sold", new String("true"));
						if(resource.equals("crystal_glue")) {
							AchievementManager.getInstance().increaseCounter(1, "crystal_glue_resources_bought");
						}
						traderModel.setShopContent(items);
						shopAdapter.notifyDataSetChanged();

						ServiceLocator.getUserProfile().getResourceManager().removeResource(resource, Long.parseLong(price));
						// Grants one unit of the item named in the map; the message button then
						// opens warehouse tab 2.
						ServiceLocator.getUserProfile().getResourceManager().addResource((String) t.get("name"), 1);

						final String tit = c.h().b().getString(R.string.resourcesBuyingTitle);
						final String text = c.h().b().getString(R.string.scrollBoughtText);
						final String cancel = c.h().b().getString(R.string.toWarehouse);
                        final MessageDialog.Callback onOK = new MessageDialog.Callback() {

                            @Override
                            public void onClick() {
                                dialog.dismiss();
                                WarehouseDialog.show(2);
                            }
                        };

						AchievementManager.getInstance().increaseCounter(1, "count_trader_buying");

						MessageDialog.showMessage(tit, text, null, null, cancel, onOK, null);

					} else {
						// Not enough of the resource: the item window opens with a listener that
						// does nothing and the value 0.
						TraderItemWindow.showWithListener(t, new TraderItemWindow.OnPurchaseListener() {
							@Override public void onPurchase()
							{
							}
						}, 0);
					}
				}
				break;
			case 3:
				// Three-price items are paid in golden_ring, shell and pearl, and all three counts
				// must cover their prices before anything changes.
				String final_res = (String) resMap.get("golden_ring");
				String final_res2 = (String) resMap.get("shell");
				String final_res3 = (String) resMap.get("pearl");

				long final_res_count = ServiceLocator.getUserProfile().getResourceManager().getResourceCount("golden_ring");
				long final_res_count2 = ServiceLocator.getUserProfile().getResourceManager().getResourceCount("shell");
				long final_res_count3 = ServiceLocator.getUserProfile().getResourceManager().getResourceCount("pearl");

				if ((final_res_count >= Long.parseLong(final_res)) &&
					(final_res_count2 >= Long.parseLong(final_res2)) &&
					(final_res_count3 >= Long.parseLong(final_res3))) {
					t.put("sold", new String("true"));
					traderModel.setShopContent(items);
					shopAdapter.notifyDataSetChanged();

					ServiceLocator.getUserProfile().getResourceManager().removeResource(
						"golden_ring",
						Long.parseLong((String) resMap.get("golden_ring")));
					ServiceLocator.getUserProfile().getResourceManager().removeResource(
						"shell",
						Long.parseLong((String) resMap.get("shell")));
					ServiceLocator.getUserProfile().getResourceManager().removeResource(
						"pearl",
						Long.parseLong((String) resMap.get("pearl")));

					String result = (String) t.get("name");
					int resIndex = 0;
					if(result.equals("crystal_glue")) {
						AchievementManager.getInstance().increaseCounter(1, "crystal_glue_resources_bought");
						Log.e("crystal_glue", "resources bought");
					}

					// The result decides both what is granted and which warehouse tab opens: a
					// blueprint adds one part with its partNum (tab 3), a recipe resource adds one
					// unit (tab 2), any other resource adds one unit (tab 1).
					if(ServiceLocator.getUserProfile().getBlueprintManager().isBlueprint(result)) {
						resIndex = 3;
						ServiceLocator.getUserProfile().getBlueprintManager().addBlueprintPart((String)t.get("name"),
								Integer.parseInt((String)t.get("partNum")), 1);
					} else if(ServiceLocator.getUserProfile().getResourceManager().getResourceType(result).equals("recipe")) {
						ServiceLocator.getUserProfile().getResourceManager().addResource(result, 1);
						resIndex = 2;
					} else {
						ServiceLocator.getUserProfile().getResourceManager().addResource(result, 1);
						resIndex = 1;
					}

					final int slot = resIndex;

					final String tit = c.h().b().getString(R.string.resourcesBuyingTitle);
					final String text = c.h().b().getString(R.string.scrollBoughtText);
					final String cancel = c.h().b().getString(R.string.toWarehouse);
                    final MessageDialog.Callback onOK = new MessageDialog.Callback() {

                        @Override
                        public void onClick() {
                            WarehouseDialog.show(slot);
                        }
                    };

					AchievementManager.getInstance().increaseCounter(1, "count_trader_buying");
					MessageDialog.showMessage(tit, text, null, null, cancel, onOK, null);

				} else {
					// Short on at least one of the three resources: the item window opens for this
					// item.
					TraderItemWindow.show(t);
				}
				break;
		}

		// The same check as in the bought listener; it runs after a failed purchase too, and then
		// nothing changes unless every item was already sold.
		boolean allBought = false;

		for(int index = 0; index < items.size(); index++) {
			if(((String) ((HashMap)items.get(index)).get("sold")).equals("false")) {
				allBought = true;
			}
		}
		if(!allBought) {
			if(ServiceLocator.getServerStore().getValue("global_decrease_leo_time_to_return_buff") > 0) {
				traderModel.setBuffLeoReturnActivated(true);
			}
			traderModel.resetTimer();
			traderModel.setHome(false);
			// The trader leaves as in the bought listener, except that the stock is refreshed
			// before the new timer starts.
			traderModel.refreshShop();
			traderModel.startTimer(traderModel.getUpgradePayTime());
		}
	}
}
