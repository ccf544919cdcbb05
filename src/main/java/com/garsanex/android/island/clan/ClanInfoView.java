/*
 * Builds the clan info tab inside a host dialog, filling the avatar, description, news, rating
 * lines and a member list from a clan data map, and lets the clan leader edit the icon,
 * description and news and send them to the server. The constructor inflates the tab and calls
 * initialize only when asked. initialize finds the child views, fills them at once from the map it
 * was given and, for the player's own clan, also requests fresh data that refills them on arrival.
 * Edits reveal the save button unless the static loading flag is set; saveChanges sends the fields
 * and hides the button, and confirmDiscardChanges asks before leaving while the button is visible.
 * Member rows let the player visit a member's island, write on their wall or send a wake-up
 * request.
 */
package com.garsanex.android.island.clan;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.server.SocialManager;
import com.garsanex.android.common.view.EditTextBackEvent;
import com.garsanex.android.common.view.EditTextListener;
import com.garsanex.android.island.CountdownDialog;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SocialDialog;
import com.garsanex.android.island.clan2.ClanManager;
import com.garsanex.android.island.dialogs.InputDialogs;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;
import org.cocos2d.h.c;

import java.util.ArrayList;
import java.util.HashMap;

public class ClanInfoView extends RelativeLayout {

	private RelativeLayout infoTab;
	private RelativeLayout newsLayout;
	private EditTextBackEvent newsText;
	private EditTextBackEvent shortInfoText;
	private ImageView avatarImage;
	private RelativeLayout saveButtonLayout;
	private Button saveButton;
	private LinearLayout membersListLayout;
	/**
	 * True when showing another clan: initialize then uses targetClanId instead of the player's
	 * own clan id and skips the server refresh and the badge update.
	 */
	private boolean viewingOther;

	private Dialog dialog;
	// Set while fields are filled programmatically so the save button stays hidden
	private static boolean loading;
	/**
	 * Static, so it is shared by every instance and overwritten by each constructor; only read
	 * when viewingOther is true.
	 */
	private static String targetClanId;
	/**
	 * Server map read by populateViews through the keys clanId, name, icon, description, points,
	 * rating, leaderId, news, maxClanSize and users; replaced by the replies in initialize and
	 * saveChanges.
	 */
	private HashMap<String, Object> clanData;
	/**
	 * Only the "icon" key is written, by the avatar chooser; saveChanges sends null for the icon
	 * when the key is absent.
	 */
	private final HashMap<String, Object> pendingChanges = new HashMap<String, Object>();
	
	/**
	 * Receives the file name of the chosen icon, which is then loaded under the "clans/" folder.
	 */
	interface IconCallback {
		void onIconSelected(String selectedIcon);
	}

	/**
	 * Badge views live in the host dialog, not in the tab, so they may be null; initialize checks
	 * them before use.
	 */
	private ImageView badgeImage;
	private TextView badgeText;

	/**
	 * The tab is inflated, filled and added as the only child just when initViews is true; the
	 * other methods read views found in that tab, and populateViews also reads the title view from
	 * dlg.
	 */
	public ClanInfoView(Dialog dlg, HashMap<String, Object> clanInfo, boolean initViews, boolean viewingOther, String clanId) {

		super(c.h().b().getApplicationContext());

		this.dialog = dlg;
		this.clanData = clanInfo;
		targetClanId = clanId;
		this.viewingOther = viewingOther;

		badgeImage = (ImageView)this.dialog.findViewById(R.id.badgeInviteImage);
		badgeText = (TextView)this.dialog.findViewById(R.id.badgeInviteText);

		LayoutInflater inflater = (LayoutInflater)c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(initViews) {
			// Inflated with no parent and not attached; addView below attaches it after initialize
			// has filled it.
			this.infoTab = (RelativeLayout)inflater.inflate(R.layout.clan_common_info_tab, null, false);
			initialize();
			this.addView(this.infoTab);
		}

	}

	/**
	 * A visible save button is the marker for unsaved edits. Returns true when the prompt is
	 * shown, and onFinished then runs later from one of its buttons; returns false and never calls
	 * onFinished when nothing is unsaved.
	 */
	public boolean confirmDiscardChanges(final View.OnClickListener onFinished)
	{
		boolean result = false;
		if (this.saveButtonLayout.getVisibility() == View.VISIBLE)
		{
			result = true;
			String warningTitle = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
			String text = IslandGameController.getLocalizedStringById(R.string.clan_save_alert_text);
			String yesText = IslandGameController.getLocalizedStringById(R.string.alertSaveAcceptText);
			String noText = IslandGameController.getLocalizedStringById(R.string.alertSaveDeclineText);

			CountdownDialog.show(warningTitle, text, yesText,
					new CountdownDialog.Callback()
					{
						@Override
						public void onAction()
						{
							// Saves without refilling the fields from the reply; onFinished runs
							// once the server answers, after success or error.
							saveChanges(false, onFinished);
						}
					},
					noText,
					new CountdownDialog.Callback()
					{
						@Override
						public void onAction()
						{
							// onFinished may be null; when present it is clicked with a null view.
							if (onFinished != null) {
								onFinished.onClick(null);
							}
						}
					});
		}
		return result;
	}
	
	/**
	 * Also called after a wake-up succeeds to refresh the tab. The server request is started first
	 * and populateViews then runs synchronously, so the map passed to the constructor is shown
	 * immediately and replaced when the reply arrives.
	 */
	public void initialize() {

		this.membersListLayout = (LinearLayout)this.infoTab.findViewById(R.id.members_list_layout);
		this.newsLayout = (RelativeLayout)this.infoTab.findViewById(R.id.clan_news_layout);
		this.newsText = (EditTextBackEvent)this.infoTab.findViewById(R.id.clan_news_text);
		this.shortInfoText = (EditTextBackEvent)this.infoTab.findViewById(R.id.clan_short_info_text);
		this.saveButtonLayout = (RelativeLayout)this.infoTab.findViewById(R.id.button1Layout);
		this.saveButton = (Button)this.infoTab.findViewById(R.id.button);
		// A manual save refills the fields from the reply and needs no follow-up action.
		this.saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveChanges(true, null);
			}
		});

		final String clanId = (this.viewingOther)?targetClanId:ServiceLocator.getTextureCache().getClanId();

		// Only the player's own clan is refreshed from the server; another clan is shown from the
		// map given to the constructor.
		if(!this.viewingOther)
			ServiceLocator.getTextureCache().getClanInfo(clanId, new ClanManager.ClanCallback() {
				@Override
				public void onSuccess(Object data) {

					// The reply must be a map with a "data" entry; any other shape is ignored and
					// the earlier content stays. A null "data" value closes the dialog.
					if(data instanceof HashMap)
						if(((HashMap<String, Object>)data).containsKey("data")) {
							clanData = (HashMap<String, Object>)((HashMap<String, Object>)data).get("data");
							if(clanData == null) {
								dialog.dismiss();
								return;
							}

							if(!viewingOther && badgeImage != null && badgeText != null) {
								// A positive count shows the green badge, as a number below 99 and
								// "!" from 99 upward: 5 shows "5", 99 shows "!", and 0 hides both
								// views.
								int requestsCount = CommonUtils.toInt(clanData.get("requestsCount"));
								if(requestsCount > 0 && !viewingOther) {
									badgeImage.setVisibility(VISIBLE);
									try {
										// If the badge bitmap fails to load, the error is only
										// logged and the count text is still shown.
										Bitmap badgeIcon = ServiceLocator.getAssetLoader().loadBitmap("badge_green.png");
										badgeImage.setImageBitmap(badgeIcon);
									}
									catch(Exception e) {
										e.printStackTrace();
									}
									badgeText.setVisibility(VISIBLE);
									if(requestsCount < 99)
										badgeText.setText(String.valueOf(requestsCount));
									else
										badgeText.setText("!");
								}
								else {
									badgeImage.setVisibility(GONE);
									badgeText.setVisibility(GONE);
								}
							}

							// Programmatic setText calls fire the text watchers; the flag stops
							// them from revealing the save button.
							loading = true;
							populateViews();
							loading = false;
						}
				}

				@Override
				public void onError() {
					// Any failure to load the own clan closes the whole dialog.
					loading = false;
					dialog.dismiss();
				}
			});
		// populateViews clears the flag only when clanData is non-null.
		loading = true;
		populateViews();
	}
	
	/**
	 * Focus is cleared first so the focus listeners trim both fields before their text is read.
	 * The update always targets the player's own clan id, whatever targetClanId holds.
	 */
	private void saveChanges(boolean reloadPage, final View.OnClickListener onFinished)
	{
		this.newsText.clearFocus();
		this.shortInfoText.clearFocus();
		String clanId = ServiceLocator.getTextureCache().getClanId();

		String pendingIcon = this.pendingChanges.containsKey("icon") && this.pendingChanges.get("icon") != null ? String.valueOf(this.pendingChanges.get("icon")) : null;
		final String pendingNews = this.newsText.getText().toString();
		String pendingInfo = this.shortInfoText.getText().toString();
		ServiceLocator.getTextureCache().updateClanInfo(clanId, null, pendingInfo, pendingIcon, pendingNews, new ClanManager.ClanCallback() {
			@Override
			public void onSuccess(Object data) {
				// With reloadPage false the fields keep the user's text while clanData still takes
				// the reply; hiding the save button marks the edits as saved.
				loading = true;
				clanData = (HashMap<String, Object>)((HashMap<String, Object>)data).get("data");
				if (reloadPage)
					populateViews();

				newsText.clearFocus();
				shortInfoText.clearFocus();
				saveButtonLayout.setVisibility(View.GONE);
				loading = false;

				if (onFinished != null)
					onFinished.onClick(null);
			}

			@Override
			public void onError() {
				loading = false;

				if (onFinished != null)
					onFinished.onClick(null);
			}
		});
	}

	/**
	 * Does nothing while clanData is null. Missing keys turn into the text "null" through
	 * String.valueOf, except description and news, which default to an empty string.
	 */
	private void populateViews() {

		if(this.clanData != null) {
			final String clanId = String.valueOf(clanData.get("clanId"));
			final String clanName = String.valueOf(clanData.get("name"));
			final String clanIcon = String.valueOf(clanData.get("icon"));
			final String clanDesc = clanData.get("description") == null ? "" : String.valueOf(clanData.get("description"));
			final long clanPoints = CommonUtils.toLong(clanData.get("points"));
			final int clanRate = CommonUtils.toInt(clanData.get("rating"));
			final String clanLeader = String.valueOf(clanData.get("leaderId"));
			final String clanNews = clanData.get("news") == null ? "" : String.valueOf(clanData.get("news"));
			int clanMembersMaxCount = CommonUtils.toInt(clanData.get("maxClanSize"));
			final ArrayList<HashMap<String, Object>> users = (ArrayList<HashMap<String, Object>>)clanData.get("users");
			// isOwn compares the clan's id with the player's clan id; isLeader compares the
			// current user's id with leaderId.
			final boolean isOwn = clanId.equals(ServiceLocator.getTextureCache().getClanId());
			final boolean isLeader = ServiceLocator.getSocialService().getCurrentId().equals(clanLeader);
			TextView title = (TextView)this.dialog.findViewById(R.id.title);

			this.avatarImage = (ImageView)this.infoTab.findViewById(R.id.clan_avatar);
			final TextView firstText = (TextView)this.infoTab.findViewById(R.id.clan_charts_text1);
			final TextView secondText = (TextView)this.infoTab.findViewById(R.id.clan_charts_text2);
			final TextView thirdText = (TextView)this.infoTab.findViewById(R.id.clan_charts_text3);

			// The icon name is a file under "clans/"; a missing icon key gives the path
			// "clans/null".
			final String avatarPath = "clans/"  + clanIcon;
			Bitmap avatarBitmap = ServiceLocator.getAssetLoader().loadBitmap(avatarPath);

			this.avatarImage.setImageBitmap(avatarBitmap);

			// Only the leader gets a clickable avatar; the chooser opens on the icon captured when
			// the views were filled.
			if(isLeader) {
				this.avatarImage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AvatarChooserDialog.show(clanIcon, new IconCallback() {
							@Override
							public void onIconSelected(String pendingIcon) {
								final String avatarPath = "clans/"  + pendingIcon;
								Bitmap avatarBitmap = ServiceLocator.getAssetLoader().loadBitmap(avatarPath);
								avatarImage.setImageBitmap(avatarBitmap);
								// The new icon is shown at once but only sent to the server by
								// saveChanges.
								pendingChanges.put("icon", pendingIcon);
								if (!loading)
									saveButtonLayout.setVisibility(View.VISIBLE);
								}
							});
						}
					});

			}

			// The description and news steps below set the hint or the text again after
			// setupNewsAndShortInfo, so an empty value shows a hint chosen by role instead of
			// text.
			setupNewsAndShortInfo(clanNews, clanDesc, isOwn, isLeader);
			populateMembers(users, isOwn);

			if(clanDesc == null || clanDesc.length() == 0) {
				if(isLeader)
					this.shortInfoText.setHint(IslandGameController.getLocalizedStringById(R.string.clan_leader_desc_empty_text));
				else
					this.shortInfoText.setHint(IslandGameController.getLocalizedStringById(R.string.clan_not_leader_desc_empty_text));
			}
			else
				shortInfoText.setText(clanDesc);
			

			if(clanNews == null || clanNews.length() == 0)
				newsText.setHint(IslandGameController.getLocalizedStringById(R.string.clan_news_empty_text));
			else
				newsText.setText(clanNews);
			
			title.setText(clanName);
			// Cleared before the rating lines, which touch no editable field.
			loading = false;

			StringBuilder builder = new StringBuilder();
			StringBuilder builder1 = new StringBuilder();
			StringBuilder builder2 = new StringBuilder();
			// Each line is a label, ": " and a value; for example 12 users and a maxClanSize of 30
			// give a member line ending in "12/30", and a null users list counts as 0.
			builder.append(IslandGameController.getLocalizedStringById(R.string.clan_rate_position_text)).append(": ")
			.append(clanRate);
			builder1.append(IslandGameController.getLocalizedStringById(R.string.clan_rate_value_text)).append(": ")
			.append(clanPoints);
			builder2.append(IslandGameController.getLocalizedStringById(R.string.clan_member_count_text)).append(": ")
			.append(users == null ? 0 : users.size())
			.append("/")
			.append(clanMembersMaxCount);

			firstText.setText(builder.toString());
			secondText.setText(builder1.toString());
			thirdText.setText(builder2.toString());
		}
	}

	/**
	 * Hidden for the player's own clan; otherwise rebuilt from scratch, with each user's list
	 * index setting the row number and rank, so the server order is the display order.
	 */
	private void populateMembers(ArrayList<HashMap<String, Object>> users, boolean isOwn) {
		RelativeLayout membersLayout = (RelativeLayout) this.infoTab.findViewById(R.id.clan_members_layout);

		if(isOwn)
			membersLayout.setVisibility(View.GONE);
		else {
			membersLayout.setVisibility(View.VISIBLE);
			membersListLayout = (LinearLayout)this.infoTab.findViewById(R.id.members_list_layout);
			membersListLayout.removeAllViews();

			if(users == null)
				users = new ArrayList<HashMap<String, Object>>();

			for(int i = 0; i < users.size(); i++)
				membersListLayout.addView(createMemberView(users.get(i), i));
		}

	}

	/**
	 * The 2000-character filter on news applies in every case. For the player's own clan the news
	 * panel, counter and listeners are set up; otherwise the news panel is hidden. Non-leaders get
	 * both fields disabled with no key listener, making them read-only.
	 */
	private void setupNewsAndShortInfo(final String clanNews, final String clanDesc, boolean isOwn, final boolean isLeader) {
		this.newsText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2000) });

		if(isOwn) {
			final TextView symbolsCounter = (TextView)infoTab.findViewById(R.id.symbols_counter);
			// The counter reads "length/2000", for example "0/2000" for an empty field.
			symbolsCounter.setText(String.format("%1$s/%2$s", newsText.getText().toString().length(), 2000));

			this.newsLayout.setVisibility(View.VISIBLE);
			this.newsText.setText(clanNews);

			this.newsText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Trimming on focus loss goes through setText, which fires the watcher: "abc "
					// trimmed to "abc" gives before 4 against a new length of 3, so the save
					// button appears.
					if (!hasFocus)
						newsText.setText(newsText.getText().toString().trim());
				}
			});
			this.newsText.setOnBackKeyListener(new EditTextListener() {
				@Override
				public void onBackKey(EditTextBackEvent view, String text) {
					// The back key trims the text passed in by the listener and writes it back to
					// the field.
					view.setText(text.trim());
				}
			});
			this.newsText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// before is the count of replaced characters: typing one character into "ab"
					// gives before 0 against length 3 and shows the button, while replacing the
					// text with one of equal length does not.
					if (before != newsText.getText().length() && !loading)
						saveButtonLayout.setVisibility(View.VISIBLE);

					int limit = 2000;
					if (s.toString().length() > limit)
						newsText.setError("TOO MUCH!!!");

					// Updated on every change, for example "2000/2000" at the limit.
					symbolsCounter.setText(String.format("%1$s/%2$s", s.toString().length(), limit));
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					return;
				}

				@Override
				public void afterTextChanged(Editable s) {
					return;
				}
			});
			this.shortInfoText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus)
						shortInfoText.setText(shortInfoText.getText().toString().trim());
				}
			});
			this.shortInfoText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (before != shortInfoText.getText().length() && !loading)
						saveButtonLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					return;
				}

				@Override
				public void afterTextChanged(Editable s) {
					return;
				}
			});

			// Set after the watcher is attached; the loading flag keeps this from showing the save
			// button.
			this.shortInfoText.setText(clanDesc);

			if(!isLeader) {
				this.newsText.setKeyListener(null);
				this.newsText.setEnabled(false);
				this.shortInfoText.setKeyListener(null);
				this.shortInfoText.setEnabled(false);
			}
		}
		else
			this.newsLayout.setVisibility(View.GONE);

		// Applies whether or not the clan is the player's own.
		if(!isLeader) {
			this.newsText.setKeyListener(null);
			this.newsText.setEnabled(false);
			this.shortInfoText.setKeyListener(null);
			this.shortInfoText.setEnabled(false);
		}
	}

	/**
	 * Inflates one member row showing position pos + 1, company name and clan points. The player's
	 * own row hides both action buttons and shows the green background. A requested invite swaps
	 * the buttons for the alarm button, and an accepted invite hides all three; the accepted check
	 * runs last, so it wins when both are set.
	 */
	private View createMemberView(final HashMap<String, Object> userData, final int pos) {

		LayoutInflater inflater = (LayoutInflater)c.h().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View child = inflater.inflate(R.layout.clan_common_info_member_item, null, false);
		
		final String uid = String.valueOf(userData.get("uid"));
		final String name = String.valueOf(userData.get("companyName"));
		final String points = String.valueOf(userData.get("clanPoints"));

		final TextView firstCol = (TextView) child.findViewById(R.id.number_text);
		final TextView secondCol = (TextView) child.findViewById(R.id.company_name_text);
		final TextView thirdCol = (TextView) child.findViewById(R.id.points_text);
		final ImageView sendMessageButton = (ImageView) child.findViewById(R.id.send_message_button);
		final ImageView visitButton = (ImageView) child.findViewById(R.id.visit_button);
		final ImageView rankIcon = (ImageView) child.findViewById(R.id.rankImage);
		final ImageView alarmButton = (ImageView) child.findViewById(R.id.alarmButton);
		
		alarmButton.setVisibility(View.GONE);
		firstCol.setText(String.valueOf(pos + 1));
		secondCol.setText(name);
		thirdCol.setText(points);

		// Only the first three positions get a star; later rows keep the layout's default rank
		// icon.
		if(pos + 1 <= 3) {
			rankIcon.setImageResource(getRankIcon(pos + 1));
			rankIcon.setVisibility(VISIBLE);
		}
		final ImageView greenBg = (ImageView) child.findViewById(R.id.green_bg);

		if(uid.equals(ServiceLocator.getSocialService().getCurrentId())) {
			visitButton.setVisibility(View.INVISIBLE);
			sendMessageButton.setVisibility(View.INVISIBLE);
			greenBg.setVisibility(View.VISIBLE);
		}
		else {
			visitButton.setVisibility(View.VISIBLE);
			sendMessageButton.setVisibility(View.VISIBLE);
			// The uid is stored as a tag so the click handlers read it from the clicked view.
			visitButton.setTag(uid);
			sendMessageButton.setTag(uid);
			visitButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					visitMember((String)v.getTag());
				}
			});
			sendMessageButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					sendMessage((String)v.getTag());
				}
			});
		}
		
		if(ServiceLocator.getSocialService().isInviteRequested(uid))
		{
			sendMessageButton.setVisibility(View.GONE);
			visitButton.setVisibility(View.GONE);
			alarmButton.setVisibility(View.VISIBLE);
		}

		if(ServiceLocator.getSocialService().isInviteAccepted(uid))
		{
			sendMessageButton.setVisibility(View.GONE);
			visitButton.setVisibility(View.GONE);
			alarmButton.setVisibility(View.GONE);
		}
		
		// On a successful wake-up the member is marked as invited, the tab is rebuilt through
		// initialize and listeners of "NotificationFriendsChanged" are told; errors are ignored.
		alarmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				ServiceLocator.getSocialService().wakeUpFriend(new SocialManager.SocialCallback() {
					
					@Override
					public void onSuccess(Object result) {
						ServiceLocator.getSocialService().setInviteSent(uid);
						initialize();
						EventBus.getInstance().notifyListeners("NotificationFriendsChanged", null, null);
					}
					
					@Override
					public void onError() {
					}
				}, uid);
			}
		});

		// Press shows the green background and every other action hides it; returning false lets
		// the click listener still fire.
		sendMessageButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					c.h().f().post(new Runnable() {
						@Override
						public void run() {
							greenBg.setVisibility(View.VISIBLE);
						}
					});
				else
					c.h().f().post(new Runnable() {
							@Override
							public void run() {
								greenBg.setVisibility(View.INVISIBLE);
							}
						});
				return false;
			}
		 });
		
		visitButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					c.h().f().post(new Runnable() {
						@Override
						public void run() {
							greenBg.setVisibility(View.VISIBLE);
						}
						
					});
				else
					c.h().f().post(new Runnable() {
						@Override
						public void run() {
							greenBg.setVisibility(View.INVISIBLE);
						}
					});
				return false;
			}
			});
			
		return  child;
	}

	/**
	 * Maps rank 1, 2 and 3 to gold, silver and bronze stars and any other rank to the metal star;
	 * here it is only called with 1 to 3.
	 */
	private static int getRankIcon(int rank) {
		int result;
		switch(rank)
		{
			case 1:
				result = R.drawable.icon_star_gold;
				break;
			case 2:
				result = R.drawable.icon_star_silver;
				break;
			case 3:
				result = R.drawable.icon_star_bronze;
				break;
			default:
				result = R.drawable.star_metal;
		}
		return  result;
	}

	private void visitMember(String targetId) {
		
		// The member's island is opened before this dialog and the social and search dialogs are
		// closed.
		ServiceLocator.getGameController().gotoPlayer(targetId);
		dialog.dismiss();
		
		SocialDialog.dismissDialog();
		ClanSearchDialog.hide();
	}

	/**
	 * Opens a text input dialog and posts the entered text to the given user's wall.
	 */
	public void sendMessage(final String userId)
	{
		Resources res = c.h().b().getResources();
		String title = res.getString(R.string.soc_wallWrite);
		String subtitle = res.getString(R.string.soc_newMessageDescriptionText);
		String hint = res.getString(R.string.soc_wallPlaceholder);
		
		InputDialogs.show(title, subtitle, null, hint, new InputDialogs.InputCallback()
		{
			@Override
			public void onInput(String message)
			{
				// Trimming comes before replacement, so outer newlines are dropped and inner ones
				// become spaces: "  hi\nthere " becomes "hi there", 8 characters, and is posted.
				message = message.trim();
				message = message.replaceAll("\n", " ");

				if (message == null || message.length() == 0)
				{
					WindowUtils.showEmptyMessageError();
					return;
				}

				// Exactly 90 characters is still accepted; 91 or more shows the too-long error and
				// posts nothing.
				if (message.length() > 90)
					WindowUtils.showMessageTooLongError();
				else
					ServiceLocator.getSocialService().getWallService().postMessage(userId, message);
			}

			// Cancelling or dismissing the input posts nothing.
			@Override
			public void onCancel()
			{

			}

			@Override
			public void onDismiss() {

			}
		}, 0);
	}
}
