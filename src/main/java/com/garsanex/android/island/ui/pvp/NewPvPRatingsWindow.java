/*
 * Shows a PvP leaderboard of places 1 to 250 in pages of 25 rows, plus a summary row for the
 * current player. show() blocks cocos2d touches, pauses the director and posts construction.
 * createLandScapeDialog renders ranking data passed in startInfo, or requests it through
 * updateAllInfo when there is none. The arrow and find-self handlers move the static
 * activePosition and call updateAllInfo. Its success callback stores the player fields and row
 * list, then posts a rebuild of the rows, page counter, arrows and player row to the UI thread.
 * Dismissal queues closeWindow on the GL thread, which resets the page, clears showed and restarts
 * PvP updates.
 */
package com.garsanex.android.island.ui.pvp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.pvp.PvPManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.RegisterWindow;
import com.garsanex.android.island.ui.WindowDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class NewPvPRatingsWindow extends WindowDialog
{
	/**
	 * Rows per page, also the count requested per server call; with maxPos 250 this gives 10
	 * pages.
	 */
	static public final int ELEMENTS_COUNT = 25;
	static private final int minPos = 1;
	/**
	 * Last browsable place; a find-self result beyond it shows an alert instead of a page.
	 */
	static private final int maxPos = 250;
	/**
	 * 1-based place of the first row on the current page, and the handlers keep it at 1, 26, 51 …
	 * 226. Its page number is activePosition / 25 + 1, so 126 gives page 6. It is static, so
	 * closeWindow resets it to minPos.
	 */
	static private int activePosition = minPos;
	
	/**
	 * Set by show(), cleared by closeWindow and initDialogFail; while set, show() does nothing.
	 */
	private static boolean showed = false;
	
	/**
	 * Visible only when players is null after a refresh.
	 */
	private TextView errorTextView;
	
	/**
	 * The player's own place from "pos", where 0 or less means unranked; playerWinsNum is the
	 * score shown, and playerRank picks the PvP rank image.
	 */
	int playerRankNum = 0;
	long playerWinsNum = 0;
	int playerRank = 0;

	/**
	 * Rows of the current page, as maps read for pos, rank, publicName, wins and uid. Each
	 * response replaces the list, which becomes null if the response has no "players" entry.
	 */
	private ArrayList<HashMap<String, Object>> players = new ArrayList<HashMap<String, Object>>();
	private LinearLayout mPlayersLayout = null;
	/**
	 * Row offset within the page for scrollTo() to reach; find-self sets it, and the arrows reset
	 * it to 0.
	 */
	private int scrollTo = 0;

	private String mPvpId;
	private Button btn_left;
	private Button btn_right;

	private class Params
	{
		public HashMap<String, Object> startInfo;
		String pvpId;
		
		public Params(HashMap<String, Object> startInfo, String pvpId)
		{
			this.startInfo = startInfo;
			this.pvpId = pvpId;
		}
	}
	
	private Params mParams;

	public NewPvPRatingsWindow(HashMap<String, Object> startInfo, String pvpId)
	{
		// The arguments are stored before createDialog() because createLandScapeDialog takes
		// startInfo and pvpId from mParams.
		mParams = new Params(startInfo, pvpId);
		createDialog();
	}

	@Override
	public void initDialogFail() {
		super.initDialogFail();
		showed = false;
	}

	@Override
	public void createLandScapeDialog() {

		mPvpId = mParams.pvpId;
		// Preloaded ranking in the same shape as a getNewRanking response's "data"; when absent,
		// the window fetches it instead.
		HashMap<String, Object> data = (HashMap<String, Object>) mParams.startInfo.get("data");

		dialog().setContentView(R.layout.pvp_new_ratings_view);

		// Background PvP updates stay stopped while the window is open; closeWindow restarts them.
		ServiceLocator.getPvPManager().stopUpdate();
		mPlayersLayout = (LinearLayout) dialog().findViewById(R.id.playersLayout);

		errorTextView = (TextView) dialog().findViewById(R.id.errorTextView);
		errorTextView.setVisibility(View.INVISIBLE);

		btn_left = (Button) dialog().findViewById(R.id.arrowLeft);
		btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLeftClick();
			}
		});

		btn_right = (Button) dialog().findViewById(R.id.arrowRight);
		btn_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRightClick();
			}
		});

		Button btn = (Button) dialog().findViewById(R.id.closeButton);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				dialog().dismiss();
			}
		});

		// Every way of dismissing the window, including the close and visit buttons, ends in
		// closeWindow on the GL thread.
		dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
					@Override
					public void run() {
						closeWindow();
					}
				});
			}
		});

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                appear();
            }
        });

		//проверка на переданные инфо
		if(data == null)
		{
			// The player fields are still 0 here, so the refreshPlayerLayout call below shows
			// dashes until the success callback calls it again.
			updateAllInfo();
		}
		else
		{
			playerWinsNum =  AndroidHelpers.getLongValue(data.get("wins"));
			playerRankNum =  AndroidHelpers.getIntValue(data.get("pos"));
			playerRank	= AndroidHelpers.getIntValue(data.get("rank"));
			players		= (ArrayList<HashMap<String, Object>>) data.get("players");

			// Rows are built on the UI thread; the page counter reads e.g. "1/10" for
			// activePosition 1.
			CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
				@Override
				public void run() 
				{
					mPlayersLayout.removeAllViews();
					if(players != null) 
					{
						for(HashMap<String, Object> map : players)
						{
							View pl = getPlayerView(map);
							mPlayersLayout.addView(pl);
						}
					}
					((TextView)dialog().findViewById(R.id.rating_pagecount)).setText(
							String.format("%1$d/%2$d",
							activePosition/ELEMENTS_COUNT + 1,
							maxPos/ELEMENTS_COUNT));
					refreshArrows();
				}
			});
		}
		
		// With preloaded data the fields were just set, so the player row is filled at once.
		refreshPlayerLayout();

		dialog().show();
	}

	public static void show(final HashMap<String, Object> startInfo, final String pvpId)
	{
		if (showed)
		{
			return;
		}

		// Unregistered players get the registration window instead, and showed stays false so a
		// later call can retry.
		if (!ServiceLocator.getSocial().isPlayerRegistered())
		{
			RegisterWindow.show(null);
			return;
		}
		
		showed = true;
		
		// The game scene stops taking touches and updating before the window is posted.
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
		CCDirector.sharedDirector().pause();

		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				new NewPvPRatingsWindow(startInfo, pvpId);
			}
		});
	}

	/**
	 * Обновляет информацию об игроке
	 */
	private void refreshPlayerLayout()
	{
		ImageView playerRankImage = (ImageView) dialog().findViewById(R.id.playerRankImage);
		TextView playerPosition = (TextView) dialog().findViewById(R.id.playerPosition);
		TextView playerName = (TextView) dialog().findViewById(R.id.playerName);
		TextView playerScore = (TextView) dialog().findViewById(R.id.playerScore);
		Button btn = (Button)dialog().findViewById(R.id.playerFindSelf);

		// Unranked players get dashes for place and score, and the find-self button is hidden
		// because there is no page to jump to.
		if(playerRankNum <= 0)
		{
			playerPosition.setText(" —");
			playerRankImage.setVisibility(View.INVISIBLE);
			btn.setVisibility(View.INVISIBLE);
		}
		else
		{
			playerPosition.setText(String.valueOf(playerRankNum));
			playerRankImage.setVisibility(View.INVISIBLE);
			// A star appears only for places 1 to 3; place 2 gets silver, while other places leave
			// the image hidden.
			if(playerRankNum <= 3)
			{
				playerRankImage.setImageResource(getRankImageID(playerRankNum));
				playerRankImage.setVisibility(View.VISIBLE);
			}

			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onFindSelfClick();
				}
			});
		}

		ImageView playerPvPRankImage = (ImageView) dialog().findViewById(R.id.playerPvPRankImage);
		Bitmap pvpRankImage = PvPManager.getPvPRankImageBitmap(AndroidHelpers.getIntValue(playerRank));
		if (pvpRankImage != null)
			playerPvPRankImage.setImageBitmap(pvpRankImage);

		// Newlines in the public name become spaces so the name shows on one line.
		playerName.setText(ServiceLocator.getSocial().myPublicName().replaceAll("\n", " "));
		if(playerRankNum > 0)
			playerScore.setText(AndroidHelpers.formatNumberWithComas(playerWinsNum));
		else
			playerScore.setText(" —");
	}

	private void onFindSelfClick()
	{
		SoundSystem.playSound(R.raw.mouse_click);
		// Asks the server for the player's own place, then opens the page that contains it.
		ServiceLocator.getPvPManager().getNewPlayerRank(mPvpId, new PvPManager.PvPRequestDelegate() {
			@Override
			public void onSuccess(Object obj) {
				if (obj instanceof HashMap) {
					HashMap<String, Object> hashMap = (HashMap<String, Object>) obj;
					HashMap<String, Object> data = (HashMap<String, Object>) hashMap.get("data");
					int pos = AndroidHelpers.getIntValue(data.get("pos"));
					// Places past maxPos have no page here, so an alert is shown and the current
					// page stays.
					if (pos > maxPos) {
						Resources resources = CCDirector.theApp.getResources();
						String title = resources.getString(R.string.oops);
						String message = resources.getString(R.string.pvpTopNot250);
						AlertLayer.showAlert(title, message, resources.getString(R.string.buttonOkText), null);
					} else {
						// pos - 1 is clamped to 0..225 and then snapped to the start of its
						// page. Example: pos 137 gives 136/25*25+1 = 126, and scrollTo = 11 rows
						// into the page; pos 25 gives page 1 with scrollTo = 24.
						activePosition = Math.min(Math.max(0, pos - 1), maxPos - ELEMENTS_COUNT);
						activePosition = activePosition / ELEMENTS_COUNT * ELEMENTS_COUNT + 1;
						scrollTo = pos - activePosition;
						updateAllInfo();
					}
				}
			}

			@Override
			public void onError() {
			}
		});
	}

	private void onLeftClick()
	{
		SoundSystem.playSound(R.raw.mouse_click);
		// Steps back one page and stops at the first: 26 becomes 1, and 1 stays 1.
		activePosition = Math.min(
				Math.max(
						minPos,
						activePosition - ELEMENTS_COUNT
				),
				maxPos - ELEMENTS_COUNT
		);
		scrollTo = 0;
		updateAllInfo();
	}

	private void onRightClick()
	{
		SoundSystem.playSound(R.raw.mouse_click);
		// Steps forward one page, capped at maxPos - ELEMENTS_COUNT + 1 = 226: 201 becomes 226,
		// and 226 + 25 = 251 clamps back to 226.
		activePosition = Math.min(
				Math.max(
						minPos,
						activePosition + ELEMENTS_COUNT
				),
				maxPos - ELEMENTS_COUNT + 1
		);
		scrollTo = 0;
		updateAllInfo();
	}

	/**
	 * Обновляет состояние кнопок left/right (подсветка)
	 */
	private void refreshArrows()
	{
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
			@Override
			public void run() {
				// For example, 1 is page 1 with left greyed, 226 is page 10 with right greyed, and
				// 126 is page 6 with both active.
				int pageNum = activePosition/ELEMENTS_COUNT + 1;

				if (pageNum == 1)
				{
					setButtonEnabledUsingAlpha(btn_left, false);
					setButtonEnabledUsingAlpha(btn_right, true);
				} else if (pageNum == maxPos/ELEMENTS_COUNT)
				{
					setButtonEnabledUsingAlpha(btn_left, true);
					setButtonEnabledUsingAlpha(btn_right, false);
				} else if (pageNum > 1 && pageNum < maxPos/ELEMENTS_COUNT)
				{
					setButtonEnabledUsingAlpha(btn_left, true);
					setButtonEnabledUsingAlpha(btn_right, true);
				}

				if(players != null)
				{
					errorTextView.setVisibility(View.INVISIBLE);
				}
				else
				{
					errorTextView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void setButtonEnabledUsingAlpha(Button button, Boolean enabled)
	{

		// Saturation 0 draws the background in greyscale and 1 in normal colours. Only the look
		// changes: the button still gets clicks, and the click handlers' clamps keep
		// activePosition in range.
		int saturation = enabled ? 1 : 0;
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(saturation);

		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

		if (button != null)
			button.getBackground().setColorFilter(filter);
	}

	/**
	 * Обработчик посещения друга
	 */
	private void onGotoFriend(String uid)
	{
		// Passes the uid to the game service's gotoPlayer, then dismisses, which runs closeWindow.
		ServiceLocator.getGameService().gotoPlayer(uid);
		dialog().dismiss();
	}

	/**
	 * Получает сгенерированный шаблон с инфо об игроке
	 */
	private View getPlayerView(HashMap<String, Object> data)
	{
		// Each call inflates a fresh cell with no parent; the caller adds it to mPlayersLayout.
		Context context = CCDirector.sharedDirector().getActivity().getApplicationContext();
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout linearLayout = (RelativeLayout) layoutInflater.inflate(R.layout.pvp_new_ratings_cell, null, false);

		ImageView playerRankImage = (ImageView) linearLayout.findViewById(R.id.playerRankImageN);
		TextView playerPosition = (TextView) linearLayout.findViewById(R.id.playerPositionN);

		int position = 0;
		// "pos" may arrive as a String or an Integer. Any other type leaves position 0, which
		// passes the ≤ 3 check and shows the metal star from getRankImageID.
		Object posObj = data.get("pos");
		if (posObj instanceof String) position = Integer.parseInt((String) posObj);
		if (posObj instanceof Integer) position = (Integer) posObj;
		playerPosition.setText(String.valueOf(position));
		playerRankImage.setVisibility(View.INVISIBLE);
		if(position <= 3)
		{
			playerRankImage.setImageResource(getRankImageID(position));
			playerRankImage.setVisibility(View.VISIBLE);
		}
		ImageView playerPvPRankImage = (ImageView) linearLayout.findViewById(R.id.playerPvPRankImage);
		Bitmap rankImage = PvPManager.getPvPRankImageBitmap(AndroidHelpers.getIntValue(data.get("rank")));
		if (rankImage != null)
			playerPvPRankImage.setImageBitmap(rankImage);

		TextView playerName = (TextView) linearLayout.findViewById(R.id.playerNameN);
		playerName.setText(((String)data.get("publicName")).replaceAll("\n", " "));
		TextView playerScore = (TextView) linearLayout.findViewById(R.id.playerScoreN);
		// "wins" must be a String here; any other type fails the cast with ClassCastException.
		playerScore.setText(AndroidHelpers.formatNumberWithComas(Long.valueOf((String) data.get("wins"))));
		Button btn = (Button)linearLayout.findViewById(R.id.playerVisitN);
		final ImageView greenBg = (ImageView) linearLayout.findViewById(R.id.green_bg);

		// The player's own row keeps the green background and gets no visit button.
		if( data.get("uid").equals(ServiceLocator.getSocial().myRealPlayerId()))
		{
			btn.setVisibility(View.INVISIBLE);
			greenBg.setVisibility(View.VISIBLE);
		}
		else
		{
			btn.setVisibility(View.VISIBLE);

			btn.setTag(data.get("uid"));
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onGotoFriend((String)v.getTag());
				}
			});
			
			// подсветка при нажатии
			btn.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1)
				{
					// ACTION_DOWN shows the green highlight, and every other action, including
					// move, up and cancel, hides it. Returning false leaves the event unconsumed,
					// so the click listener still fires.
					if(arg1.getAction() == MotionEvent.ACTION_DOWN) {
						CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
							@Override
							public void run()
							{
								greenBg.setVisibility(View.VISIBLE);
							}
						});
					} else {
						CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
							@Override
							public void run()
							{
								greenBg.setVisibility(View.INVISIBLE);
							}
						});
					}
					return false;
				}
			});
		}
		return  linearLayout;
	}

	/**
	 * Запрашивает список рейтинга
	 */
	public void updateAllInfo()
	{
		// The old list is emptied at once, but the rows on screen stay until the response rebuilds
		// them.
		if(players != null)
		{
			players.clear();
		}

		// Requests ELEMENTS_COUNT entries starting at activePosition; at 26 it asks for 25 entries
		// from place 26.
		ServiceLocator.getPvPManager().getNewRanking(mPvpId, activePosition, ELEMENTS_COUNT, new PvPManager.PvPRequestDelegate() {
			@Override
			public void onSuccess(Object obj) {
				if (obj instanceof HashMap)
				{
					HashMap<String, Object> hashMap = (HashMap<String,Object>)obj;					
					HashMap<String, Object> data = (HashMap<String,Object>) hashMap.get("data");
					
					playerWinsNum =  AndroidHelpers.getLongValue(data.get("wins"));
					playerRankNum =  AndroidHelpers.getIntValue(data.get("pos"));
					playerRank		= AndroidHelpers.getIntValue(data.get("rank"));
					players		= (ArrayList<HashMap<String, Object>>) data.get("players");
					
					CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
						@Override
						public void run() 
						{
							mPlayersLayout.removeAllViews();
							if(players != null) 
							{
								for(HashMap<String, Object> map : players)
								{
									View pl = getPlayerView(map);
									mPlayersLayout.addView(pl);
								}
							}
							((TextView)dialog().findViewById(R.id.rating_pagecount)).setText(String.format("%1$d/%2$d", activePosition/ELEMENTS_COUNT + 1, maxPos/ELEMENTS_COUNT));
							refreshArrows();
							refreshPlayerLayout();
						}
					});
					
					// Started after the rebuild is posted; scrollTo's 100 ms delay lets the new
					// rows exist before they are measured.
					scrollTo();
				}
			}

			@Override
			public void onError() {
				// On failure the rows are removed and the arrows refreshed for the unchanged
				// activePosition.
				if(players != null)
				{
					players.clear();
				}

				CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
					@Override
					public void run() 
					{
						mPlayersLayout.removeAllViews();
					}
				});
				refreshArrows();
			}
		});
	}

	/**
	 * Вызывается при закрытии окна из dismissListener
	 */
	private void closeWindow()
	{
		// Runs on the GL thread from the dismiss listener; resetting activePosition makes the next
		// window open on page 1.
		if(players != null)
		{
			players.clear();
		}
		activePosition = minPos;

		showed = false;
		// Pairs with stopUpdate in createLandScapeDialog.
		ServiceLocator.getPvPManager().startUpdate();
		SoundSystem.playSound(R.raw.mouse_click);
		discard();
	}

	/**
	 *	Скролит рейтинг к позиции
	 */
	private void scrollTo()
	{
		final ScrollView mScrollView = (ScrollView) dialog().findViewById(R.id.scrollView1);
		mScrollView.postDelayed(new Runnable() {

			@Override
			public void run()
			{
				 // Row height is the layout's measured height divided by its row count. For
				 // example, 25 rows measuring 2000 px give 80 px each, so scrollTo 11 scrolls to y
				 // 880. Without rows, 40 px per row is assumed.
				 if (mPlayersLayout.getChildCount() > 0)
				 {
					// measure(0, 0) passes UNSPECIFIED for both sizes, so the layout reports its
					// full content height.
					mPlayersLayout.measure(0, 0);
					mScrollView.smoothScrollTo(mScrollView.getScrollX(), scrollTo * mPlayersLayout.getMeasuredHeight() / mPlayersLayout.getChildCount());
				 }
				 else
				 {
					 mScrollView.smoothScrollTo(mScrollView.getScrollX(), scrollTo * 40);
				 }
			}
		}, 100);
	}

	/**
	 * Получает ID иконки для конкретного места в топе
	 * @param position позиция в топе
	 */
	public static int getRankImageID(int position)
	{
		// Places 1 to 3 get gold, silver and bronze stars; any other value, including 0 or
		// negatives, gets the metal star.
		switch (position)
		{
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
