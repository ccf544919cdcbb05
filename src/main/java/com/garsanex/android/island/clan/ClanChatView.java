/*
 * Embeds a clan chat in a dialog: it loads the clan's messages, renders them as HTML fragments in
 * a WebView, and posts new ones typed into a text field. After a send, the list reloads whether
 * the post succeeds or fails. A link whose URL contains nameLink calls getElementCoords in the
 * page script, and a JavaScript prompt caught by ChatWebChromeClient passes its message on to
 * showPlayerBubble. That method parses a position and player id from the message and places a
 * player info bubble in the dialog's bubbleLayout. The bubble offers a wall message, a home visit
 * and, where allowed, a gift; touching the page or following other links clears it.
 */
package com.garsanex.android.island.clan;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SocialDialog;
import com.garsanex.android.island.clan2.ClanManager;
import com.garsanex.android.island.dialogs.GiftDialog;
import com.garsanex.android.island.dialogs.InputDialogs;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ClanChatView extends RelativeLayout {
	private WebView webView;
	private EditText messageInput;
	/**
	 * Read once when the view is built; every load and send uses this id.
	 */
	private String clanId = ServiceLocator.getTextureCache().getClanId();
	/**
	 * Offsets here and below are scaled by density when the bubble is placed; the wide and short
	 * values pair with the bubble with and without the gift button.
	 */
	private static int topOffset = 25;
	private static int horizontalOffset = 31;
	private static int wideBubbleOffset = 63;
	private static int shortBubbleOffset = 47;
	
	private View playerInfoView;
	/**
	 * Display density, used to turn the offsets and page coordinates into pixels.
	 */
	float density = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;
	
	private RelativeLayout bubbleLayout;
	private Dialog dialog;

	public ClanChatView(Dialog dialog) {

		super(org.cocos2d.h.c.h().b().getApplicationContext());

		bubbleLayout = (RelativeLayout)dialog.findViewById(R.id.bubbleLayout);

		this.dialog = dialog;
		
		// If the dialog has no bubbleLayout, this view stays empty: no web view, input field or
		// send button is created, and no messages load.
		if(bubbleLayout != null){
			
			bubbleLayout.setVisibility(View.VISIBLE);

			LayoutInflater inflater = (LayoutInflater) org.cocos2d.h.c.h().b()
					.getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
			RelativeLayout mainView = (RelativeLayout) inflater.inflate(
					R.layout.clan_chat_view, null, false);
	
			messageInput = (EditText) mainView
					.findViewById(R.id.messageEditText);
			webView = (WebView) mainView.findViewById(R.id.webView);

			webView.setOnTouchListener(new OnTouchListener() {
				// touchState means 0 idle, 1 pressed, 2 dragging, 3 any other sequence. A down
				// from idle clears the bubble, and every up returns to idle.
				private int touchState = 0;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						if (touchState != 2) {
							touchState = 0;
						} else if (touchState == 2) {
							touchState = 0;
						} else {
							touchState = 3;
						}
						break;
					case MotionEvent.ACTION_DOWN:
						if (touchState == 0) {
							touchState = 1;
							clearBubble();
						} else {
							touchState = 3;
						}
						break;
					case MotionEvent.ACTION_MOVE:
						if (touchState == 1 || touchState == 2) {
							touchState = 2;
						} else {
							touchState = 3;
						}
						break;
					default:
						touchState = 3;
					}
					// Returning false leaves scrolling and link taps to the web view.
					return false;
				}
			});
	
			Button buttonSend = (Button) mainView.findViewById(R.id.buttonSend);
			buttonSend.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
	
					sendMessage();
				}
			});
	
			loadMessages();
	
			this.addView(mainView);
		}
	}

	private void loadMessages() {
		ServiceLocator.getTextureCache().loadChatMessages(clanId,
				new ClanManager.ClanCallback() {

					@SuppressWarnings("unchecked")
					@Override
					public void onSuccess(Object o) {

						HashMap<String, Object> root = (HashMap<String, Object>) o;

						// The list comes from the response map's data entry; without that entry
						// nothing is shown, and errors are ignored.
						if (root.containsKey("data")) {

							ArrayList<String> messages = (ArrayList<String>) root
									.get("data");

							showMessages(messages);
						}
					}

					@Override
					public void onError() {

					}
				});
	}

	private void sendMessage() {

		if (messageInput != null && messageInput.getText() != null) {

			String message = messageInput.getText().toString();

			// Empty input is not sent, but whitespace-only text still is.
			if (!message.equals("")) {
				postMessage(message);
			}
		}
	}

	private void postMessage(String message) {
		ServiceLocator.getTextureCache().sendChatMessage(clanId, message,
				new ClanManager.ClanCallback() {

					@Override
					public void onSuccess(Object o) {

						if (messageInput != null
								&& messageInput.getText() != null) {

							// The input is cleared only after a successful post, so the text stays
							// in the field when a post fails.
							messageInput.getText().clear();
						}

						loadMessages();
					}

					@Override
					public void onError() {

						loadMessages();
					}
				});
	}

	/**
	 * Each message string is appended unchanged inside the body. The head loads clan-chat.css and
	 * clan-chat.js relative to the asset base URL set in loadHtml.
	 */
	public void showMessages(ArrayList<String> messages) {

		String pageData = "";
		pageData += "<html><head>"
				+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />"
				+ "<link rel=\"stylesheet\" href=\"clan-chat.css\" type=\"text/css\" media=\"all\" />"
				+ "<script type=\"text/javascript\" src=\"clan-chat.js\"></script>"
				+ "</head><body>";

		for (Iterator<String> iterator = messages.iterator(); iterator.hasNext();) {
			String currentString = iterator.next();
			pageData += currentString;
		}

		pageData += "</body></html>";
		loadHtml(pageData);
	}

	/**
	 * Installs fresh clients and enables JavaScript on every load; the page script reports name
	 * taps through prompts.
	 */
	public void loadHtml(String htmlData) {

		webView.setWebChromeClient(new ChatWebChromeClient());

		webView.getSettings().setJavaScriptEnabled(true);
		
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	boolean result = true;
            	if (url.contains("nameLink")) {
            		String param = url.replaceAll("file:///android_asset/nameLink/", "");
            		String[] buf = param.split("/");
            		if (buf != null && buf.length >= 2) {
            			view.loadUrl("javascript:" + String.format("getElementCoords('%1$s', '%2$s')", String.valueOf(buf[1]), String.valueOf(buf[0])));
            		} else {
            			// Returning false lets the web view load a nameLink URL with fewer than
            			// two parts; other URLs are blocked and only clear the bubble.
            			result = false;
            		}
            	} else {
            		clearBubble();
            	}
            	return result;
            }
        });

        webView.loadDataWithBaseURL("file:///android_asset/", htmlData, "text/html", "UTF-8", null);
	}

    public void clearBubble() {
    	bubbleLayout.removeAllViews();
    }
	
	final class ChatWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
        		String defaultValue, JsPromptResult result) {
        	// Confirms the prompt right away so the page script can continue; returning true
        	// suppresses the default prompt dialog.
        	result.confirm();
        	showPlayerBubble(message);
            return true;
        }
    }
	
	public View createPlayerInfoView(final String playerId) {
		LayoutInflater inflater = (LayoutInflater)org.cocos2d.h.c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout mainView = (RelativeLayout)inflater.inflate(R.layout.clan_chat_player_info_view, null, false);

		// canSendGift selects either the wide background with a gift button or the short one
		// without it, matching the offsets used in showPlayerBubble.
		boolean withGift = ServiceLocator.getSocialService().canSendGift(playerId);
		ImageView bubleBgImage = (ImageView) mainView.findViewById(R.id.bubleBgImage);
		ImageView bubleGiftImage = (ImageView) mainView.findViewById(R.id.bubleGiftImage);
		ImageView bubleMsgImage = (ImageView) mainView.findViewById(R.id.bubleMsgImage);
		ImageView bubleHomeImage = (ImageView) mainView.findViewById(R.id.bubleHomeImage);
        try {
	        if (withGift) {
	        	bubleBgImage.setBackgroundResource(R.drawable.chat_buble);
	        	bubleGiftImage.setVisibility(View.VISIBLE);
	        } else {
	        	bubleBgImage.setBackgroundResource(R.drawable.chat_buble_short);
	        	bubleGiftImage.setVisibility(View.GONE);
	        }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        bubleMsgImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ClanChatView.openWallPostDialog(playerId);
			}
		});
        bubleHomeImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ServiceLocator.getGameController().visitPlayer(playerId);
				// Visiting a home closes the whole clan dialog, while the message button leaves it
				// open.
				dialog.dismiss();
			}
		});
        bubleGiftImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				GiftDialog.show(playerId, dialog);
			}
		});
        
		return mainView;
	}
	
	public void showPlayerBubble(final String data) {
		org.cocos2d.h.c.h().f().post(new Runnable()
	    {
	        public void run()
	        {
	        	String[] buf = data.split(";");
	        	// The message must have exactly five semicolon-separated fields: x, y, width,
	        	// height and the player id; anything else is ignored.
	        	if (buf.length == 5 && bubbleLayout != null) {
		        	float x =  CommonUtils.toFloat(buf[0]);
		        	float y =  CommonUtils.toFloat(buf[1]);
		        	float width =  CommonUtils.toFloat(buf[2]);
		        	float height =  CommonUtils.toFloat(buf[3]);
		    		final String playerId =  String.valueOf(buf[4]);
	
		    		clearBubble();
		    		
		    		boolean withGift = ServiceLocator.getSocialService().canSendGift(playerId);
		    		playerInfoView = createPlayerInfoView(playerId);
		    		
		    		// With x 100, width 40, gift allowed and density 2, the left margin is (100 +
		    		// 20 - 63 + 31) * 2 = 176 px.
		    		int horizontalMargin = CommonUtils.toInt((x + width / 2 - (withGift ? wideBubbleOffset : shortBubbleOffset) + horizontalOffset) * density);
		    		// With y 10 at density 2, the top margin is (10 + 25) * 2 = 70 px.
		    		int verticalMargin = CommonUtils.toInt((y + topOffset) * density);
		            
		    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    		params.setMargins(horizontalMargin, verticalMargin, 0, 0);
		    		playerInfoView.setLayoutParams(params);
		    		
		    		bubbleLayout.addView(playerInfoView);
	        	}
	        }
	    });
	}
	
	public static void openWallPostDialog(final String playerId) {

		Resources res = org.cocos2d.h.c.h().b().getResources();

		InputDialogs.InputCallback callback = new InputDialogs.InputCallback() {
			public void onInput(String business) {
				// Newlines become spaces after trimming. Empty text shows a warning, and text over
				// 90 characters shows a different warning instead of posting.
				String data = business.trim().replaceAll("\n", " ");
				if( (data == null)||(data.length()==0) ) {
					SocialDialog.showEmptyMessageWarning();
				}
				else {
					if(data.length()>90) {
						SocialDialog.showTooLongWarning();
					}
					else {
						ServiceLocator.getSocialService().getWallManager().postMessage(playerId,data);
					}
				}
				
			}
			public void onDismiss() {
			}
			public void onCancel() {
			}
		};

		InputDialogs.show(res.getString(R.string.soc_wallWrite), res.getString(R.string.soc_newMessageDescriptionText), null, res.getString(R.string.soc_wallPlaceholder), callback, 0);
	}
}
