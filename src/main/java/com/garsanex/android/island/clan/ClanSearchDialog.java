/*
 * Shows a modal clan search window that queries clans by the entered text and a public-only
 * checkbox, then lists one tappable row per result. The static show() method checks the shared
 * opened flag and builds the dialog inside a posted Runnable. The constructor wires the close,
 * search and checkbox controls, runs a first search and shows the dialog. Each search passes a
 * callback to searchClans on the texture cache, and its success path rebuilds the rows through
 * createClanRow in a posted Runnable. Dismissing the dialog, directly or through hide(), clears
 * the flag so a later show() can open a new one.
 */
package com.garsanex.android.island.clan;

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

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.view.EditTextBackEvent;
import com.garsanex.android.island.R;
import com.garsanex.android.island.clan2.ClanManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class ClanSearchDialog {

	/**
	 * Static so hide() can reach the most recently built dialog without an instance; each run of
	 * the constructor replaces it.
	 */
	private static Dialog dialog;
	private EditTextBackEvent searchText;
	private CheckBox publicCheckBox;
	
	/**
	 * Set by show() before the dialog exists and cleared only by the dismiss listener, so show()
	 * calls made while a dialog is pending or open are ignored.
	 */
	private static boolean opened = false;
	
	/**
	 * Holds the last result list from a successful search; it becomes null when the response map
	 * has no "data" entry, because HashMap.get returns null for an absent key.
	 */
	private ArrayList<HashMap<String, Object>> clans = new ArrayList<HashMap<String, Object>>();
	
	private LinearLayout clansLayout = null;

	private ClanSearchDialog() {

		dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.clan_search_view);
		Button button = (Button) dialog.findViewById(R.id.closeButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		// Moves focus to the outer layout so the search field does not start out focused.
		dialog.findViewById(R.id.allLayout).requestFocus();

		this.searchText = (EditTextBackEvent) dialog.findViewById(R.id.search_text);
		this.publicCheckBox = (CheckBox) dialog.findViewById(R.id.publicCheckBox);
		
		Button searchButton = (Button) dialog.findViewById(R.id.search_button);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ClanSearchDialog.this.searchClans();
			}
		});
		
		// Toggling the checkbox reruns the search at once, because searchClans reads the
		// public-only state at call time.
		this.publicCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ClanSearchDialog.this.searchClans();
			}
		});

        this.clansLayout = (LinearLayout) dialog.findViewById(R.id.clansLayout);

		// The first search uses whatever text and checkbox state the layout starts with;
		// clansLayout must already be assigned, because both callbacks use it.
		this.searchClans();

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Resetting the flag here is what lets show() open the dialog again after any
				// dismissal, including one made through hide().
				ClanSearchDialog.opened = false;
                org.cocos2d.c.d.b().a(true);
                org.cocos2d.h.c.h().s();
            }
		});

		dialog.show();
	}

	public static void show() {

		if (!opened) {
			opened = true;

            org.cocos2d.c.d.b().a(false);
            org.cocos2d.h.c.h().r();

			// The constructor runs inside a posted Runnable, so show() returns before the dialog
			// is built; opened is already true, which blocks a second post in the meantime.
			org.cocos2d.h.c.h().f().post(new Runnable() {
				@Override
				public void run() {

					new ClanSearchDialog();
				}
			});

		}
	}

	/**
	 * Maps a rank to a star drawable: 1 gives gold, 2 silver and 3 bronze, and any other value,
	 * such as 0 or 7, keeps the metal star assigned before the switch.
	 */
	public static int getRankIcon(int rank) {
		int iconId = R.drawable.star_metal;

		switch (rank) {
			case 1:
				iconId = R.drawable.icon_star_gold;
				break;
			case 2:
				iconId = R.drawable.icon_star_silver;
				break;
			case 3:
				iconId = R.drawable.icon_star_bronze;
				break;
			default:
				break;
		}

		return iconId;
	}

	/**
	 * Reads the checkbox and search text at call time and sends them to searchClans with a
	 * callback. On success the callback swaps in the "data" list and rebuilds the rows; on error
	 * it empties the list and the layout.
	 */
	private void searchClans() {

		ClanManager.ClanCallback callback = new ClanManager.ClanCallback() {

			@Override
			public void onSuccess(Object data) {

				// A response that is not a HashMap is ignored and leaves the current rows in
				// place.
				if (data instanceof HashMap) {

					@SuppressWarnings("unchecked")
					HashMap<String, Object> dict = (HashMap<String, Object>) data;

					ClanSearchDialog.this.clans = (ArrayList<HashMap<String, Object>>) dict.get("data");

					org.cocos2d.h.c.h().f().post(new Runnable() {

						@Override
						public void run() {

							// Old rows are removed first, so each successful search replaces the
							// list rather than adding to it; a null list leaves the layout empty.
							ClanSearchDialog.this.clansLayout.removeAllViews();

							if (ClanSearchDialog.this.clans != null) {

								for (HashMap<String, Object> clan : ClanSearchDialog.this.clans) {
									View row = ClanSearchDialog.this.createClanRow(clan);
									ClanSearchDialog.this.clansLayout.addView(row);
								}
							}
						}
					});

				}
			}

			@Override
			public void onError() {
				if (ClanSearchDialog.this.clans != null) {
					ClanSearchDialog.this.clans.clear();
				}
				ClanSearchDialog.this.clansLayout.removeAllViews();
			}
		};

		// 1 when only public clans are requested, 2 otherwise
		int senderType = (publicCheckBox.isChecked() ? 1 : 2);
		String searchText = ClanSearchDialog.this.searchText.getText().toString();
		ServiceLocator.getTextureCache().searchClans(senderType, searchText, callback);
	}

	/**
	 * Inflates one result cell and fills it from the clan map; a missing key shows as the text
	 * "null", because String.valueOf prints a null that way.
	 */
	private View createClanRow(HashMap<String, Object> clan) {

		LayoutInflater li = (LayoutInflater) org.cocos2d.h.c.h().b().getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout layout = (RelativeLayout) li.inflate(R.layout.clan_search_cell, null, false);

		TextView placeText = (TextView) layout.findViewById(R.id.header_place);
		TextView clanText = (TextView) layout.findViewById(R.id.header_clan);
		TextView membersText = (TextView) layout.findViewById(R.id.header_members);
		TextView leaderText = (TextView) layout.findViewById(R.id.leader_title);
		TextView scoreText = (TextView) layout.findViewById(R.id.score_title);
		ImageView infoButton = (ImageView) layout.findViewById(R.id.infoButton);
        ImageView iconImage = (ImageView) layout.findViewById(R.id.clanIcon);
        ImageView rankImage = (ImageView) layout.findViewById(R.id.rankImage);

		final String clanId = String.valueOf(clan.get("clanId"));
		final String clanName = String.valueOf(clan.get("name"));
		String clanIcon = String.valueOf(clan.get("icon"));
		String clanPoints = String.valueOf(clan.get("points"));
		String clanLeaderName = String.valueOf(clan.get("clanLeaderName"));
		String clanUserCount = String.valueOf(clan.get("userCount"));
		String clanMaxClanSize = String.valueOf(clan.get("maxClanSize"));
		String positionStr = String.valueOf(clan.get("rating"));
		
		placeText.setText(positionStr);
		clanText.setText(clanName);
		// Example: a userCount of 12 and a maxClanSize of 30 give "12/30".
		membersText.setText(clanUserCount+"/"+clanMaxClanSize);
		leaderText.setText(clanLeaderName);

		scoreText.setText(clanPoints);

		// The icon value is read as a file name under the clans asset folder, so the path is
		// "clans/" followed by the stored name.
		String resource = "clans/" + clanIcon;
		Bitmap iconBitmap = ServiceLocator.getAssetLoader().loadBitmap(resource);

		iconImage.setImageBitmap(iconBitmap);

		int position = CommonUtils.toInt((Object) positionStr);

		// Any rating up to 3 shows the rank image, including 0 or negative values, which get the
		// metal star from the default branch of getRankIcon.
		if (position <= 3) {
			rankImage.setImageResource(ClanSearchDialog.getRankIcon(position));
			rankImage.setVisibility(View.VISIBLE);
		}

		infoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ClanSearchDialog.this.openClan(clanId);
			}
		});


		// The whole cell opens the same clan as the info button, so tapping anywhere on a row
		// shows that clan's tabs.
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ClanSearchDialog.this.openClan(clanId);
			}
		});

		return layout;
	}

	/**
	 * Does nothing until a dialog has been built; the dismiss call fires the listener that clears
	 * opened.
	 */
	public static void hide(){
		if (dialog!=null){
			dialog.dismiss();
		}
	}

	/**
	 * Opens the clan tab dialog for the tapped clan, passing true as its second argument.
	 */
	private void openClan(String clanId) {
		ClanTabsDialog.show(clanId, true);
	}

}
