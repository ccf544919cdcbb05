/*
 * Shows a purchase dialog for resources the player lacks and lets them make up the shortfall with
 * the currency read through getMoney2. The static show overloads set a shared flag and post
 * construction onto the OpenGL view's thread. The constructor stores its arguments in Params, and
 * createLandScapeDialog then filters the request down to the short resources, wires the buttons
 * and calls update to fill the text, resource cells and price. On buy, the missing amounts are
 * added and the cost is deducted. If the player cannot pay, the bank purchase window opens
 * instead. The flag is cleared again on dismiss or failed setup.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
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
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.boss.BattleResourceWindow.onClickListener;

import java.util.HashMap;
import java.util.Map;

import org.cocos2d.nodes.CCDirector;

public class ResourcesBoughtWindow extends WindowDialog {
	/**
	 * Shared by every instance: it is set before a window is posted and cleared only in onDismiss
	 * or initDialogFail, so any further show call made while one is pending or open is ignored.
	 */
	private static boolean mShow;

	private ResourceManager mResourcesManager = ServiceLocator.getProfileState().getResourceManager();
	/**
	 * Holds the constructor arguments until createLandScapeDialog reads them, since createDialog
	 * is called from the constructor.
	 */
	private Params mParams;

	public ResourcesBoughtWindow(HashMap<String, Object> _resources, String _text, String _mainResource, String _title, onClickListener listener, String buttonText) {
		mParams = new Params(_resources, _text, _mainResource, _title, listener, buttonText);
		createDialog();
	}

	/**
	 * Each show overload differs only in which arguments it passes, using null for the rest; a
	 * null text, title or button text selects a default string later.
	 */
	public static void show(final HashMap<String, Object> _resources, final String _mainResource) {
		if (mShow)
			return;

		mShow = true;

		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				new ResourcesBoughtWindow(_resources, null, _mainResource, null, null, null);
			}
		});
	}

	public static void show(final HashMap<String, Object> _resources, final String _text, final String _mainResource) {
		if (mShow)
			return;

		mShow = true;

		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				new ResourcesBoughtWindow(_resources, _text, _mainResource, null, null, null);
			}
		});
	}

	public static void show(final HashMap<String, Object> _resources, final String _text, final String _mainResource, final String _title) {
		if (mShow)
			return;

		mShow = true;

		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				new ResourcesBoughtWindow(_resources, _text, _mainResource, _title, null, null);
			}
		});
	}

	public static void show(final HashMap<String, Object> _resources, final String _text, final String _mainResource, final String _title, final onClickListener listener, final String buttonText) {
		if (mShow)
			return;

		mShow = true;

		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				new ResourcesBoughtWindow(_resources, _text, _mainResource, _title, listener, buttonText);
			}
		});
	}

	private ImageView mGlassImage;
	private ImageView mNPCImage;
	private TextView mMainTextView;
	private String mText;
	private String mTitle;
	private LinearLayout mInfoLayout;
	private String mMainResourcesName;
	/**
	 * Requested resources the player holds fewer of than asked, mapping each name to the requested
	 * count as a long; filled by filterResources.
	 */
	private HashMap<String, Object> mFilterResources;

	/**
	 * Keeps only keys whose requested count exceeds the current stock, and always drops
	 * "crystal_glue". Example: a request of wood 10 and stone 2 with 4 wood and 5 stone owned
	 * keeps only wood 10.
	 */
	private HashMap<String, Object> filterResources(HashMap<String, Object> _resources) {
		HashMap<String, Object> resources = new HashMap<String, Object>();

		for (String key : _resources.keySet()) {
			long count = AndroidHelpers.getLongValue(_resources.get(key));
			long need = mResourcesManager.resourceCount(key);

			if (count > need && !key.equals("crystal_glue")){
				resources.put(key, count);
			}
		}

		return resources;
	}

	/**
	 * Sums cost times missing amount over the keys of the given map, reading counts from
	 * mFilterResources, and compares the total with the player's balance; an exactly equal balance
	 * still counts as affordable.
	 */
	private boolean canBuy(HashMap<String, Object> _resources) {
		long needMoney = 0;

		for (String key : _resources.keySet()) {
			long count = AndroidHelpers.getLongValue(mFilterResources.get(key));
			long need = mResourcesManager.resourceCount(key);

			if (need < count) {
				long itemCost = StaticInfo.getResourceMoney2Cost(key);
				long itemCount = count - need;
				needMoney += itemCost * itemCount;
			}
		}

		if (needMoney <= ServiceLocator.getProfileState().getMoney2())
			return true;
		else
			return false;
	}

	/**
	 * Recomputes the total cost the same way as canBuy, then fills the message, title, name,
	 * images, one cell per filtered resource and the price line. Example: 10 wood wanted, 4 owned,
	 * cost 3 each gives 6 × 3 = 18.
	 */
	private void update() {
		long needMoney = 0;

		String resName = mResourcesManager.resourceName(mMainResourcesName);

		for (String key : mFilterResources.keySet()) {
			long count = AndroidHelpers.getLongValue(mFilterResources.get(key));
			long need = mResourcesManager.resourceCount(key);

			if (need < count) {
				long itemCost = StaticInfo.getResourceMoney2Cost(key);
				long itemCount = count - need;
				needMoney += itemCost * itemCount;
			}

		}

		// An explicit text wins; otherwise the message is picked by whether the balance is
		// strictly above the cost, with the main resource's name formatted in.
		if (mText != null)
			mMainTextView.setText(mText);

		else if (needMoney < ServiceLocator.getProfileState().getMoney2())
			mMainTextView.setText(String.format(Game.getStringById(R.string.traderNotEnoughtResources), resName));
		else
			mMainTextView.setText(String.format(Game.getStringById(R.string.traderNotEnoughtPiastres), resName));

		TextView titleView = (TextView) dialog().findViewById(R.id.titleTextView);
		// A custom title is looked up through Game.getStringById by name; without one the
		// item-buying string is used.
		if (mTitle != null)
			titleView.setText(Game.getStringById(mTitle));
		else
			titleView.setText(Game.getStringById(R.string.itemBuying));

		resName = mResourcesManager.resourceName(mMainResourcesName);
		TextView npcNameTextView = (TextView) dialog().findViewById(R.id.npcNameTextView);
		npcNameTextView.setText(resName);

		// Display density scales the glass avatar, for example a 50×60 bitmap at density 2.0
		// becomes 100×120.
		float scale = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
		Bitmap image = null;

		mGlassImage = (ImageView) dialog().findViewById(R.id.imageView1);
		try {
			image = ServiceLocator.getContentService().getImage("glassAvatar.png");

			// Load failures are swallowed, so the image stays null and the view keeps whatever its
			// layout sets.
			if (image != null)
				image = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * scale), (int) (image.getHeight() * scale), true);
		} catch (Exception ex) {
		}

		if (image != null)
			mGlassImage.setImageBitmap(image);


		image = null;
		mNPCImage = (ImageView) dialog().findViewById(R.id.resImageView);
		try {
			image = ServiceLocator.getContentService().getImage("icons/" + mResourcesManager.resourceIcon(mMainResourcesName));
		} catch (Exception ex) {
		}

		if (image != null )
			mNPCImage.setImageBitmap(image);

		// Clearing first keeps repeated update calls from stacking duplicate cells.
		mInfoLayout.removeAllViews();
		for(Map.Entry<String, Object> entry : mFilterResources.entrySet()){
			int count = AndroidHelpers.getIntValue(entry.getValue());
			// Zero-count entries get no cell.
			if (count == 0) continue;

			LayoutInflater li = (LayoutInflater)CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout cell = (RelativeLayout)li.inflate(R.layout.trader_item_info_cell, null, false);

			RelativeLayout iconLayout = (RelativeLayout) cell.findViewById(R.id.iconLayout);
			Bitmap bm = null;
			try {
				bm = ServiceLocator.getContentService().getImage("icons/quests/npc-icon-empty.png");
			} catch (Exception ex) {
			}

			if (bm != null) {
				BitmapDrawable bd = new BitmapDrawable(bm);
				iconLayout.setBackgroundDrawable(bd);
			}

			ImageView resImage = (ImageView)cell.findViewById(R.id.resImage);
			ImageView completeImage = (ImageView) cell.findViewById(R.id.complete_image);

			TextView resCount = (TextView) cell.findViewById(R.id.textView1);

			String key = entry.getKey();

			long have = ServiceLocator.getProfileState().getResourceManager().resourceCount(key);
			// Shows owned over requested, capping the owned side at the request, so 4 of 10 reads
			// "4/10".
			resCount.setText(String.format("%d/%d", count > have ? have : count, count));

			// A shortfall hides the completion mark and paints the count red.
			if (have < count){
				completeImage.setVisibility(View.GONE);
				resCount.setTextColor(Color.RED);
			} else {
				resCount.setTextColor(Color.BLACK);
			}

			bm = null;
			try {
				String iconName = ServiceLocator.getProfileState().getResourceManager().resourceIconLarge(key);
				Log.e("TraderCell", "iconName: " + iconName);
				bm = ServiceLocator.getContentService().getImage("icons/" + iconName);
			} catch (Exception ex) {
			}

			if (bm != null)
				resImage.setImageBitmap(bm);

			mInfoLayout.addView(cell);
		}

		TextView priceTextView = (TextView) dialog().findViewById(R.id.priceTextView);

		String s = "";
		// Affordable shows the bare cost in black; otherwise it shows "cost/balance" in red, for
		// example "18/12".
		if (needMoney < ServiceLocator.getProfileState().getMoney2()) {
			s = String.valueOf(needMoney);
			priceTextView.setTextColor(Color.BLACK);
		} else {
			s = String.format("%d/%d", needMoney, (int) ServiceLocator.getProfileState().getMoney2());
			priceTextView.setTextColor(Color.RED);
		}

		priceTextView.setText(s);
	}

	/**
	 * Clears the shared flag so a failed setup does not block later show calls.
	 */
	@Override
	public void initDialogFail(){
		super.initDialogFail();
		mShow = false;
	}

	/**
	 * Steps run in a fixed order: the filtered map is built before canBuy and update read it, and
	 * the text, title and layout fields are assigned before update uses them.
	 */
	@Override
	public void createLandScapeDialog() {
		HashMap<String, Object> _resources = mParams._resources;
		String _text = mParams._text;
		String _mainResource = mParams._mainResource;
		String _title = mParams._title;
		final onClickListener listener = mParams.listener;
		String buttonText = mParams.buttonText;

		mFilterResources = filterResources(_resources);

		dialog().setContentView(R.layout.trader_item_info_window);

		mText = _text;
		mTitle = _title;
		mMainResourcesName = _mainResource;
		mMainTextView = (TextView)dialog().findViewById(R.id.termsTextView);

		mInfoLayout = (LinearLayout)dialog().findViewById(R.id.linearLayout1);

		Button cancelButton = (Button)dialog().findViewById(R.id.button_close);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionCancel();
			}
		});

		Button buyButton = (Button) dialog().findViewById(R.id.button_buy);

		// A caller-given button label is swapped for the bank label when the player cannot pay;
		// without one the plain buy label is used.
		if (buttonText != null) {
			if (!canBuy(mFilterResources))
				buyButton.setText(Game.getStringById(R.string.toBankButton));
			else
				buyButton.setText(buttonText);
		} else
			buyButton.setText(Game.getStringById(R.string.buttonBuyText));

		buyButton.setOnClickListener(new View.OnClickListener() {
			// Per-listener guard so a second tap on this button is ignored.
			boolean flag = false;
			@Override
			public void onClick(View v) {
				if (flag)
					return;
				flag = true;

				// The dialog is dismissed before actionBuy runs, so the dismiss listener clears
				// the flag and calls discard first.
				dialog().dismiss();

				actionBuy(listener);
			}
		});

		// On dismiss listener
		dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				// Reopening is allowed again once this window closes.
				mShow = false;
				discard();
			}
		});


		dialog().setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				appear();
			}
		});

		// The content is filled before show so the dialog first appears fully populated.
		update();

		dialog().show();
	}

	/**
	 * Rechecks affordability at tap time. If the player can pay, it credits each missing amount,
	 * deducts the summed cost, broadcasts a window refresh and calls the listener. Otherwise it
	 * opens the purchase window for that currency.
	 */
	private void actionBuy(onClickListener clickListener) {
		SoundSystem.playSound(R.raw.mouse_click);

		if (canBuy(mFilterResources)) {
			long needMoney = 0;

			for (String key : mFilterResources.keySet()) {
				long count = AndroidHelpers.getLongValue(mFilterResources.get(key));
				long need = mResourcesManager.resourceCount(key);

				if (need < count) {
					long itemCost = StaticInfo.getResourceMoney2Cost(key);
					long itemCount = count - need;
					needMoney += itemCost * itemCount;
					// Only the shortfall is credited, for example 6 wood when 10 were requested
					// and 4 owned.
					mResourcesManager.addResource(key, itemCount);
				}
			}

			// The deduction is applied only if canApplyMoney2 accepts it; the resources were
			// already credited above.
			if (ServiceLocator.getProfileState().canApplyMoney2(-needMoney))
				ServiceLocator.getProfileState().applyMoney2(-needMoney);

			// Posts "NotifyUpdateWindows" with no sender or info for other windows to refresh.
			NotificationCenter.defaultCenter().postNotification("NotifyUpdateWindows", null, null);

			if (clickListener != null)
				clickListener.onClick();

			dialog().dismiss();
		} else {
			dialog().dismiss();
			PurchaseWindow.showWithPiastres();
		}
	}

	private void actionCancel() {
		SoundSystem.playSound(R.raw.mouse_click);
		dialog().dismiss();
	}

	/**
	 * Plain holder for the constructor arguments; each field mirrors one parameter of the
	 * constructor.
	 */
	private class Params {
		public HashMap<String, Object> _resources;
		public String _text;
		public String _mainResource;
		public String _title;
		public onClickListener listener;
		public String buttonText;

		public Params(HashMap<String, Object> _resources, String _text, String _mainResource, String _title, onClickListener listener, String buttonText) {
			this._resources = _resources;
			this._text = _text;
			this._mainResource = _mainResource;
			this._title = _title;
			this.listener = listener;
			this.buttonText = buttonText;
		}
	}
}
