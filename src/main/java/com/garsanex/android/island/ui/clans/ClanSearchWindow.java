/*
 * Shows a single clan search dialog. show() uses a static flag to block a second window, pauses
 * the cocos2d director and touch dispatch, and builds the window as a task posted to the OpenGL
 * view. Opening the dialog, pressing search and toggling the checkbox each send a clanSearch
 * request, and each reply replaces the clan list and rebuilds the rows. Tapping a row or its info
 * button opens that clan's info window. Dismissing the dialog clears the flag and calls discard.
 */
package com.garsanex.android.island.ui.clans;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.view.EditTextBackEvent;
import com.garsanex.android.island.R;
import com.garsanex.android.island.clans.ClanManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WindowDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class ClanSearchWindow extends WindowDialog {
	
	/**
	 * Static so close() can reach the current dialog; it still holds the last dialog after
	 * dismissal.
	 */
	private static Dialog dialog = null;
	/**
	 * Set by show() to block a second window, and cleared on dismiss and when dialog setup fails.
	 */
	private static boolean showed = false;
	
	private EditTextBackEvent searchEdit;
	private CheckBox searchFullCheck;
	private ArrayList<HashMap<String, Object>> mClans = new ArrayList<HashMap<String,Object>>();
	private LinearLayout mClansLayout = null;
	
	/**
	 * Only show() creates instances.
	 */
	private ClanSearchWindow() {
		createDialog();
	}
	
	@Override
	public void initDialogFail() {
		super.initDialogFail();
		showed = false;
	}
		
	@Override
	public void createLandScapeDialog() {
		dialog = dialog();
		dialog.setContentView(R.layout.clan_search_view);
		Button closeButton = (Button)dialog.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		View allLayout = dialog.findViewById(R.id.allLayout);
		allLayout.requestFocus();
		searchEdit = (EditTextBackEvent)dialog.findViewById(R.id.search_text);
		searchFullCheck = (CheckBox)dialog.findViewById(R.id.publicCheckBox);
		Button searchButton = (Button)dialog.findViewById(R.id.search_button);
		searchButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				requestClans();
			}
		});
		searchFullCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				requestClans();
			}
		});
		mClansLayout = (LinearLayout)dialog.findViewById(R.id.clansLayout);
		// First search uses the empty text field and the checkbox's starting state.
		requestClans();
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface arg0) {
				showed = false;
				discard();
			}
		});
			
		dialog().setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialogx) {
				appear();
			}
		});		
		
		dialog.show();
	}
	
	public static void show() {
		if (showed)
			return;
		showed = true;
		// Game input and the director are paused before the window is built.
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
		CCDirector.sharedDirector().pause();
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			public void run() {
				new ClanSearchWindow();
			}
		});
	}
	
	private void requestClans()
	{
		ClanManager.RequestDelegate delegate = new ClanManager.RequestDelegate() {			
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object object) {				
				if (object instanceof HashMap<?, ?>)
				{
					HashMap<String, Object> responseObject = (HashMap<String, Object>)object;
					// The list is replaced on the callback thread, and the rows are rebuilt in a
					// task posted to the OpenGL view's queue.
					mClans = (ArrayList<HashMap<String, Object>>)responseObject.get("data");					
					CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
						public void run() {
							mClansLayout.removeAllViews();
							if (mClans != null)
							{
								for (HashMap<String, Object> item : mClans)
								{
									View view = getClanView(item);
									mClansLayout.addView(view);
								}
							}
						}
					});					
				}
			}			
			@Override
			public void onError() {
				// On error, both the list and the rows are emptied.
				if (mClans != null)
					mClans.clear();
				mClansLayout.removeAllViews();
			}
		};
		int searchType;
		// A checked box sends search type 1, and an unchecked box sends 2.
		if (searchFullCheck.isChecked())
			searchType = 1;
		else
			searchType = 2;
		String string = searchEdit.getText().toString();		
		ServiceLocator.getClanManager().clanSearch(searchType, string, delegate);		
	}
	  
	private View getClanView(HashMap<String, Object> data)
	{
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	RelativeLayout retView = (RelativeLayout)inflater.inflate(R.layout.clan_search_cell, null, false);    	
    	    	
    	TextView place = (TextView) retView.findViewById(R.id.header_place);    	
    	TextView clan = (TextView) retView.findViewById(R.id.header_clan);
    	TextView members = (TextView) retView.findViewById(R.id.header_members);
    	TextView leaderName = (TextView) retView.findViewById(R.id.leader_title);
    	TextView points = (TextView) retView.findViewById(R.id.score_title);

    	ImageView infoButton = (ImageView)retView.findViewById(R.id.infoButton);
		ImageView clanIcon = (ImageView)retView.findViewById(R.id.clanIcon);
		ImageView rankImage = (ImageView) retView.findViewById(R.id.rankImage);

    	// Each field goes through String.valueOf, so a missing key shows as the text null instead
    	// of throwing.
    	final String clanId = String.valueOf(data.get("clanId"));
    	String clanName = String.valueOf(data.get("name"));    	
    	String icon = String.valueOf(data.get("icon"));
    	String pointsValue = String.valueOf(data.get("points"));
    	String clanLeaderName = String.valueOf(data.get("clanLeaderName"));
    	String userCount = String.valueOf(data.get("userCount"));
    	String maxClanSize = String.valueOf(data.get("maxClanSize"));
    	String rating = String.valueOf(data.get("rating"));

    	place.setText(rating);
    	clan.setText(clanName);
    	// For example, userCount 12 and maxClanSize 20 show as 12/20.
    	members.setText(userCount + "/" + maxClanSize);
    	leaderName.setText(clanLeaderName);
    	points.setText(pointsValue);
    	
		// The icon name is looked up as an image under the clans path of the content service.
		String path = "clans/" + icon;
		Bitmap imageBitmap = ServiceLocator.getContentService().getImage(path);
		clanIcon.setImageBitmap(imageBitmap);

		// The rating string is parsed for the star, so ratings 1 to 3 get gold, silver or bronze.
		int rank = AndroidHelpers.getIntValue(rating);
		if(rank <= 3){
			rankImage.setImageResource(getRankImageID(rank));
			rankImage.setVisibility(View.VISIBLE);
		}

    	infoButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				showClanInfo(clanId);
			}
		});
		
		retView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showClanInfo(clanId);
			}
		});

		return retView;
	}
	
	/**
	 * Opens the clan info window for this id with the second argument set to true.
	 */
	private void showClanInfo(String clanId)
	{
		ClanInfoWindow.showWithClanId(clanId, true);
	}
	
	/**
	 * Dismisses the last created dialog, if there is one; its dismiss listener then resets showed.
	 */
	public static void close()
	{
		if (dialog != null)
			dialog.dismiss();
	}

	/**
	 * Same mapping as in the members view: places 1 to 3 get gold, silver and bronze, and any
	 * other value gets the metal star.
	 */
	public static int getRankImageID(int rank){
		switch (rank) {
		case 1:
			return R.drawable.icon_star_gold;
		case 2:
			return R.drawable.icon_star_silver;
		case 3:
			return R.drawable.icon_star_bronze;
		default:
			return R.drawable.star_metal;
		}
	}
}
