/*
 * Shows a reward dialog with a title, an image, a text and rows for the non-zero money, xp,
 * resource and energy amounts, and lets only one such window be open at a time. showAchievement
 * either posts window creation to the OpenGL view or, while winShow is set, adds a State to
 * winQueue. Dismissing the window restores touch dispatch, clears winShow, unregisters its
 * observer and opens the next queued entry. The constructor keeps its arguments in Params, so both
 * orientation builders can set mLayout and rebuild the same content through makeDialog. When an
 * achievement name is given, a social post node is built, and the post button row follows the
 * registration-changed notification.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.Facebook3;
import com.garsanex.android.island.social.SocialHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class AwardsWindow extends WindowDialog {
	private static Queue<State> winQueue = new LinkedList<State>();
	private static boolean winShow = false;
	private Params mParams;
	NotificationObserver fbRegisteredObserver;
	private SocPostNode socialNode;
	
	public AwardsWindow(Object image, String text, int money1, int money2, int xp, String achiev_name, String markType) {
		this(CCDirector.theApp.getString(R.string.gratsTitleText), image, text, money1, money2, xp, null, 0, achiev_name, markType);
	}

	public AwardsWindow(String title, Object image, String text, int money1, int money2, int xp, ArrayList<HashMap<String, Object>> resources, int energy, String achiev_name, String markType) {
		mParams = new Params(title, image, text, money1, money2, xp, resources, energy, achiev_name, markType);
		createDialog();
	}
	
	int mLayout = R.layout.awards_view;

	@Override
	public void createPortraitDialog() {
		mLayout = R.layout.awards_view_port;
		makeDialog();
	}

	@Override
	public void createLandScapeDialog() {
		mLayout = R.layout.awards_view;
		makeDialog();
	}

	private void makeDialog() {
		String title = mParams.title;
		Object image = mParams.image;
		String text = mParams.text;
		int money1 = mParams.money1;
		int money2 = mParams.money2;
		int xp = mParams.xp;
		ArrayList<HashMap<String, Object>> resources = mParams.resources;
		int energy = mParams.energy;
		String achiev_name = mParams.achiev_name;
		String markType = mParams.markType;
		
		dialog().setContentView(mLayout);
		TextView titleTextView = (TextView) dialog().findViewById(R.id.title_text);
		titleTextView.setText(title);

		RelativeLayout socialLayout = (RelativeLayout) dialog().findViewById(R.id.social_layout);
		// achiev_name must not be null, since equals is called on it; an empty name hides the
		// social row and leaves socialNode null.
		if(!achiev_name.equals("")) {
			// Level-up money is taken for the player's level, but never below level 2, so a
			// level-1 player gets the level-2 amount; if that is 100, the post reward is 25.
			int social_money = (int) ServiceLocator.getMapState().levelUpMoney1(Math.max(ServiceLocator.getProfileState().getLevel(), 2));
			// the social post reward is a quarter of the level-up money, never negative
			social_money = social_money > 0 ? social_money / 4 : 0;
			socialNode = new SocPostNode(dialog(), achiev_name, social_money);
		}
		else
			socialLayout.setVisibility(View.GONE);
		
		// The observer calls updateSocial again whenever registration changes while the window is
		// open; onDismiss removes it, so it does not outlive the window.
		fbRegisteredObserver = new NotificationObserver("NOTIFICATION_FBREGISTRATION_CHANGED") {
			@Override
			public void onMessage(Object sender, Object data) {
				updateSocial();
			}
		};
		NotificationCenter.defaultCenter().addObserver(fbRegisteredObserver);
		
		ImageView imageView = (ImageView) dialog().findViewById(R.id.image);
		TextView textInfo = (TextView) dialog().findViewById(R.id.text_info);	
		textInfo.setText(text);
		
		// The image can be an asset name, loaded through the content service, or a ready Bitmap;
		// any other type leaves the image view as the layout defines it.
		if (image instanceof String)
			imageView.setImageBitmap(ServiceLocator.getContentService().getImage((String)image));
		else if (image instanceof Bitmap) {
			try {
				imageView.setImageBitmap((Bitmap)image);
			} catch (Exception ignore) {
			}
		}
		
		RelativeLayout layout_money1 = (RelativeLayout) dialog().findViewById(R.id.layout_money1);
		TextView text_money1 = (TextView) dialog().findViewById(R.id.text_money1);
		RelativeLayout layout_money2 = (RelativeLayout) dialog().findViewById(R.id.layout_money2);
		TextView text_money2 = (TextView) dialog().findViewById(R.id.text_money2);
		RelativeLayout layout_xp = (RelativeLayout) dialog().findViewById(R.id.layout_xp);
		TextView text_xp = (TextView) dialog().findViewById(R.id.text_xp);
		RelativeLayout layout_energy = (RelativeLayout) dialog().findViewById(R.id.layout_energy);
		TextView text_energy = (TextView) dialog().findViewById(R.id.text_energy);
		ImageView image_energy = (ImageView) dialog().findViewById(R.id.image_energy);
		
		// xp and money2 rows appear only for positive values, while money1 appears for any
		// non-zero value, so a cost of -50 shows "-50" in red.
		if (xp > 0) {
			layout_xp.setVisibility(View.VISIBLE);
			text_xp.setText(String.valueOf(xp));
		} else {
			layout_xp.setVisibility(View.GONE);
		}
		
		if (money1 != 0) {
			layout_money1.setVisibility(View.VISIBLE);
			text_money1.setText(String.valueOf(money1));
			if (money1 < 0) {
				text_money1.setTextColor(Color.RED);
			}
		} else {
			layout_money1.setVisibility(View.GONE);
		}
		
		if (money2 > 0) {
			layout_money2.setVisibility(View.VISIBLE);
			text_money2.setText(String.valueOf(money2));
		} else {
			layout_money2.setVisibility(View.GONE);
		}
		
		// A null markType is skipped; "money1AndExp" sets the money1 and xp numbers in bold green.
		if(markType != null && markType.equals("money1AndExp")) {
			text_money1.setTypeface(null, Typeface.BOLD);
			text_money1.setTextColor(Color.parseColor("#0E760E"));
			text_xp.setTypeface(null, Typeface.BOLD);
			text_xp.setTextColor(Color.parseColor("#0E760E"));
		}
		
		// Only the first two entries are shown, in the two fixed layouts. Each map needs an
		// Integer under "count" and a String under "name"; a missing count fails when it is
		// unboxed.
		if (resources != null) {
			int[] id = {R.id.layout_resources, R.id.layout_resources2};
			for(int i=0; i < Math.min(2,resources.size()); i++) {
				RelativeLayout layout_resources = (RelativeLayout) dialog().findViewById(id[i]);
				HashMap<String, Object> resourcesDescription = resources.get(i);
				
				int count = (Integer)resourcesDescription.get("count");
				String resource_name = (String)resourcesDescription.get("name");
				layout_resources.setVisibility(View.VISIBLE);
				initResourcesLayout(layout_resources, count, resource_name);
			}
		}
		
		if (energy > 0) {
			// If the energy icon fails to load, the failure is logged and the energy row is still
			// shown with its number.
			try {
				image_energy.setImageBitmap(ServiceLocator.getContentService().getImage("action_energy_drop.png"));
			} catch(Exception e) {
				Log.e("AwardsWindow", "icon lost");
			}
			layout_energy.setVisibility(View.VISIBLE);
			text_energy.setText(String.valueOf(energy));
		} else {
			layout_energy.setVisibility(View.GONE);
		}

		Button but_close = (Button) dialog().findViewById(R.id.but_close);
		but_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling also dismisses the dialog, so both the cancel and dismiss listeners
				// below run.
				dialog().cancel();
			}
		});
		
		
		// Sets the button row's first state; later changes come through the observer.
		updateSocial();

		// winShow is cleared before the queue is polled, so the showAchievement call below opens a
		// new window instead of putting the entry back in the queue.
		dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(socialNode!=null)
					socialNode.onOk(false);		
				
				CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
				winShow = false;
				
				NotificationCenter.defaultCenter().removeObserver(fbRegisteredObserver);

				State state = winQueue.poll();
				// Queued entries go through the seven-argument constructor, so they show the
				// default congratulations title, no resources and no energy.
				if(state != null)
					showAchievement(state.image, state.text, state.money1, state.money2, state.exp, state.name, state.markType);
				
				discard();
			}
		});
		
		dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// The click sound is played on the OpenGL thread through queueEvent, not on the UI
				// thread that runs this listener.
				CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {

					@Override
					public void run() {
						actionClose();
					}
					
				});
			}
		});
		
		dialog().show();
	}

	@Override
	public void initDialogFail() {
		super.initDialogFail();
		winShow = false;
	}
	
	/**
	 * The post button row is shown only when the social account is connected and post permission
	 * is granted; otherwise it is made INVISIBLE, which keeps its space in the layout. The post
	 * button calls onOk(true) on the social node, then dismisses.
	 */
	private void updateSocial() {
		boolean postPermissionGranted = SocialHelper.isFacebookConnected() && Facebook3.isPostPermissionGranted();
		if(postPermissionGranted) {
			dialog().findViewById(R.id.buttonLayout).setVisibility(View.VISIBLE);
			Button but_first = (Button) dialog().findViewById(R.id.but_first);
			but_first.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(socialNode!=null)
						socialNode.onOk(true);
					
					dialog().dismiss();
				}
			});
		}
		else {
			dialog().findViewById(R.id.buttonLayout).setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Holds the arguments of a showAchievement call that waits in winQueue. The constructor takes
	 * exp before money1 and money2, unlike showAchievement.
	 */
	private static class State {
		String name;
		String text;
		Object image;
		int money1;
		int money2;
		int exp;
		String markType;
		
		public State(String name, String text, Object image , int exp , int money1 , int money2, String markType ) {
			this.name = name;
			this.text = text;
			this.image = image;
			this.exp = exp;
			this.money1 = money1;
			this.money2 = money2;
			this.markType = markType;
		}
	}
	
	/**
	 * winShow is set at once, before the posted runnable builds the window, so calls made in the
	 * meantime are queued rather than opening a second window.
	 */
	public static void showAchievement(final Object image, final String text, final int money1, final int money2, final int xp, final String achiev_name, final String markType) {
		if (winShow) {
			winQueue.add(new State(achiev_name, text, image, xp, money1, money2, markType));
		} else {
			winShow = true;
			CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {

				@Override
				public void run() {
					new AwardsWindow(image, text, money1, money2, xp, achiev_name, markType);
				}
			});
		}
	}
	
	/**
	 * The icon path is "icons/" followed by the name the resource manager gives for the resource.
	 * A failed load is logged and the count is still shown, in red if it is negative.
	 */
	private void initResourcesLayout(RelativeLayout layout, int count, String resourceName) {
		TextView text_res = (TextView) layout.findViewById(R.id.text_resources);
		ImageView image_res = (ImageView) layout.findViewById(R.id.image_resources);
		
		String iconPath = "icons/" + ServiceLocator.getProfileState().getResourceManager().resourceIcon(resourceName);
		try {
			Bitmap bmp = ServiceLocator.getContentService().getImage(iconPath);
			image_res.setImageBitmap(bmp);
		} catch (Exception e) {
			Log.e("AwardsWindow", "icon lost: " + iconPath);
		}

		text_res.setText(String.valueOf(count));
		
		if( count < 0 )
			text_res.setTextColor(Color.RED);
	}

	private void actionClose() {
		SoundSystem.playSound(R.raw.mouse_click);
	}
	
	/**
	 * Keeps the constructor arguments, so makeDialog can rebuild the same content whenever an
	 * orientation builder runs.
	 */
	private class Params {
		public String title;
		public Object image;
		public String text;
		public int money1;
		public int money2;
		public int xp;
		public ArrayList<HashMap<String, Object>> resources;
		public int energy;
		public String achiev_name;
		public String markType;
		
		public Params(String title, Object image, String text, int money1,
				int money2, int xp,
				ArrayList<HashMap<String, Object>> resources,
				int energy,
				
				String achiev_name,
				String markType) {
			super();
			this.title = title;
			this.image = image;
			this.text = text;
			this.money1 = money1;
			this.money2 = money2;
			this.xp = xp;
			this.resources = resources;
			this.energy = energy;
			this.achiev_name = achiev_name;
			this.markType = markType;
		}
		
	}

	@Override
	public boolean canPortrait() {
		return true;
	}
	
}
