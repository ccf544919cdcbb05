/*
 * Embeds the player's clan wall chat in a layout and shows a player action bubble over the parent
 * dialog. The constructor fetches the wall through wallMessageList. setChat wraps the returned
 * HTML fragments in a page, and prepareWebView loads it with the asset base URL so clan-chat.css
 * and clan-chat.js resolve. Tapping a nameLink URL runs the page's getElementCoords, which answers
 * through a JavaScript prompt. MyWebChromeClient catches that prompt, and myCallBack turns its
 * five fields into a positioned bubble in the parent's bubbleLayout. Sending a message calls
 * wallMessageAdd and reloads the list whether it succeeds or fails.
 */
package com.garsanex.android.island.ui.clans;

import android.app.Activity;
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

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SocialityPanel;
import com.garsanex.android.island.clans.ClanManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.ChooseGiftWindow;
import com.garsanex.android.island.ui.TextLongInputWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.cocos2d.nodes.CCDirector;

public class ClanChatWindow extends RelativeLayout
{
    /**
     * These offsets are in dp and are multiplied by density in myCallBack. The _3 offset is used
     * for friends, whose wider bubble also shows the gift icon; _2 is used for the short bubble.
     */
    private static int BUBBLE_WIDTH_CENTER_OFFSET_2 = 47;
    private static int BUBBLE_WIDTH_CENTER_OFFSET_3 = 63;
    private static int BUBBLE_X_OFFSET = 31;
    private static int BUBBLE_Y_OFFSET = 25;

    private View mBubble;

    private WebView mWebView;

    /**
     * Display density, set in the constructor and used to turn dp offsets into pixel margins.
     */
    float density=0;

    private String mId;
    private EditText mEditText;

    /**
     * The hosting dialog: the home button dismisses it and the gift window receives it.
     */
    private Dialog mParentDialog;
    private RelativeLayout mParentBubbleLayout;

    public ClanChatWindow(Dialog parent)
    {
        super(CCDirector.sharedDirector().getActivity().getApplicationContext());
        mId = ServiceLocator.getClanManager().getPlayerClanId();

        Activity activity = CCDirector.sharedDirector().getActivity();
        density = activity.getResources().getDisplayMetrics().density;

        mParentBubbleLayout = (RelativeLayout)parent.findViewById(R.id.bubbleLayout);
        mParentDialog = parent;
        // Without a bubbleLayout, the constructor stops here. Nothing is inflated, the list is not
        // loaded, and mWebView and mEditText stay null.
        if(mParentBubbleLayout==null)
        {
            return;
        }

        mParentBubbleLayout.setVisibility(VISIBLE);


        LayoutInflater inflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout mainView = (RelativeLayout) inflater.inflate(R.layout.clan_chat_view, null, false);
        mEditText = (EditText)mainView.findViewById(R.id.messageEditText);
        mWebView = (WebView)mainView.findViewById(R.id.webView);
        // Tracks the finger state only to clear the bubble on a fresh press. ACTION_DOWN from the
        // released state removes it. ACTION_UP resets the state to released on both branches. Any
        // other action, such as cancel, sets undefined, so the next press leaves the bubble until
        // an UP. Returning false lets the WebView still scroll and follow links.
        mWebView.setOnTouchListener(new View.OnTouchListener()
        {
            private int fingerState = FINGER_RELEASED;
            private final static int FINGER_RELEASED = 0;
            private final static int FINGER_TOUCHED = 1;
            private final static int FINGER_DRAGGING = 2;
            private final static int FINGER_UNDEFINED = 3;
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        if (fingerState == FINGER_RELEASED){
                            fingerState = FINGER_TOUCHED;
                            removeBubble();
                        }
                        else {
                            fingerState = FINGER_UNDEFINED;
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (fingerState == FINGER_TOUCHED || fingerState == FINGER_DRAGGING) fingerState = FINGER_DRAGGING;
                        else {
                            fingerState = FINGER_UNDEFINED;
                        }
                        break;


                    case MotionEvent.ACTION_UP:
                        if (fingerState != FINGER_DRAGGING) fingerState = FINGER_RELEASED;
                        else if (fingerState == FINGER_DRAGGING) fingerState = FINGER_RELEASED;
                        else
                            fingerState = FINGER_UNDEFINED;
                        break;

                    default:
                        fingerState = FINGER_UNDEFINED;
                }

                return false;
            }
        });

        Button sendBtn = (Button)mainView.findViewById(R.id.buttonSend);
        sendBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendMessage();
            }
        });

        // The list request goes out before the view is attached, and its reply fills the WebView
        // whenever it arrives.
        checkList();
        addView(mainView);
    }

    private void checkList()
    {
        ServiceLocator.getClanManager().wallMessageList(mId, new ClanManager.RequestDelegate()
        {
            @Override
            public void onSuccess(Object answer)
            {
                // The reply must be a map whose "data" entry is a list of HTML strings. A reply
                // without "data", or an error, leaves the chat unchanged.
                HashMap <String, Object> ans = (HashMap <String, Object>)answer;
                if(ans.containsKey("data"))
                {
                    ArrayList<String> list = (ArrayList<String>)ans.get("data");
                    setChat(list);
                }
            }

            @Override
            public void onError()
            {

            }
        });
    }

    private void sendMessage()
    {
        if(mEditText!=null && mEditText.getText()!=null)
        {
            String str = mEditText.getText().toString();
            // Only the empty string is rejected, so whitespace-only text is still sent.
            if(str.equals(""))
            {
                return;
            }
            addMessage(str);
        }
    }

    private void addMessage(String msg)
    {
        ServiceLocator.getClanManager().wallMessageAdd(mId, msg, new ClanManager.RequestDelegate()
        {
            @Override
            public void onSuccess(Object answer)
            {
                // On success, the input is cleared and the wall is reloaded. On error, the wall is
                // reloaded but the typed text is kept.
                if(mEditText!=null && mEditText.getText()!=null)
                {
                    mEditText.getText().clear();
                }
                checkList();
            }

            @Override
            public void onError()
            {
                checkList();
            }
        });
    }

    public void setChat(ArrayList<String> messages)
    {
        Iterator itr = messages.iterator();

        String head = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />" +
                "<link rel=\"stylesheet\" href=\"clan-chat.css\" type=\"text/css\" media=\"all\" />"+
                "<script type=\"text/javascript\" src=\"clan-chat.js\"></script>" +
                "</head>" +
                "<body>";

        while (itr.hasNext())
        {
            // Each entry is appended as-is inside body, so the server entries are HTML markup.
            head += (String) itr.next();
        }

        head += "</body></html>";

        prepareWebView(head);
    }

    public void prepareWebView(final String data)
    {
        // JavaScript is enabled for clan-chat.js and for the getElementCoords call. The chrome
        // client receives that call's prompt.
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                if (url.contains("nameLink"))
                {
                    String[] split = url.replaceAll("file:///android_asset/nameLink/", "").split("/");

                    if (split.length >= 2)
                    {
                        view.loadUrl("javascript:" + String.format("getElementCoords('%1$s', '%2$s')", String.valueOf(split[1]), String.valueOf(split[0])));
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
                else
                {
                    // Any other link is not opened; it only closes the bubble.
                    removeBubble();
                    return true;
                }
            }
        });
        // The asset base URL makes the relative css and js links in the head load from the app's
        // assets.
        mWebView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8",null);
    }

    public void removeBubble()
    {
        // Removes every child of the parent's bubbleLayout, not only mBubble.
        mParentBubbleLayout.removeAllViews();
    }

    /**
     * Builds the bubble for one player. Friends get the long background with the gift icon
     * visible; others get the short one with the gift hidden. Message opens postOnWall, home
     * visits the player and dismisses the parent dialog, and gift opens ChooseGiftWindow.
     */
    public View getPlayerInfoView(String _playerId)
    {
        LayoutInflater inflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout mainView = (RelativeLayout) inflater.inflate(R.layout.clan_chat_player_info_view, null, false);

        final String playerId = _playerId;
        boolean isFriend = ServiceLocator.getSocial().isPlayerFriend(playerId);

        ImageView bubleBg = (ImageView)mainView.findViewById(R.id.bubleBgImage);
        ImageView bubleGift = (ImageView)mainView.findViewById(R.id.bubleGiftImage);
        ImageView bubleMsg = (ImageView)mainView.findViewById(R.id.bubleMsgImage);
        try
        {
            if(isFriend)
            {
                bubleBg.setBackgroundResource(R.drawable.chat_buble);
                bubleGift.setVisibility(VISIBLE);
            }
            else
            {
                bubleBg.setBackgroundResource(R.drawable.chat_buble_short);
                bubleGift.setVisibility(GONE);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        bubleMsg.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                postOnWall(playerId);
            }
        });

        ImageView bubleHome = (ImageView)mainView.findViewById(R.id.bubleHomeImage);
        bubleHome.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                ServiceLocator.getGameService().gotoPlayer(playerId);
                mParentDialog.dismiss();
            }
        });
        bubleGift.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                ChooseGiftWindow.show(playerId, mParentDialog);
            }
        });

        return mainView;
    }


    /**
     * Invoked from onJsPrompt and posted to the UI thread before touching views. The message must
     * be "x;y;w;h;playerId" with exactly five fields, or it is ignored.
     */
    public void myCallBack(final String message)
    {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            @Override
            public void run()
            {
                String[] split = message.split(";");
                if (split.length==5 && mParentBubbleLayout!=null)
                {

                    float xPos = AndroidHelpers.getFloatValue(split[0]);
                    float yPos = AndroidHelpers.getFloatValue(split[1]);
                    float wW = AndroidHelpers.getFloatValue(split[2]);
                    float wH = AndroidHelpers.getFloatValue(split[3]);
                    String str = String.valueOf(split[4]);

                    removeBubble();

                    boolean isFriend = ServiceLocator.getSocial().isPlayerFriend(str);
                    mBubble = getPlayerInfoView(str);

                    // The bubble is centred on the element and then shifted by the fixed offsets,
                    // all in dp times density. For a non-friend with x 100, w 60 and density 2:
                    // (100+30-47+31)*2 = 228. With y 40, pY is (40+25)*2 = 130.
                    int pX = AndroidHelpers.getIntValue(((xPos+(wW/2)-(isFriend ? BUBBLE_WIDTH_CENTER_OFFSET_3 : BUBBLE_WIDTH_CENTER_OFFSET_2)+BUBBLE_X_OFFSET))*density);
                    int pY = AndroidHelpers.getIntValue((yPos+BUBBLE_Y_OFFSET)*density);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    params.setMargins(pX, pY, 0, 0);
                    mBubble.setLayoutParams(params);

                    mParentBubbleLayout.addView(mBubble);
                }
            }
        });


    }
    final class MyWebChromeClient extends WebChromeClient
    {
        @Override
        public boolean onJsPrompt(WebView view, String url,
                                  String message, String defaultValue, JsPromptResult result)
        {
            // confirm() answers the prompt so the page's script continues, and returning true
            // suppresses the default prompt dialog.
            result.confirm();

            myCallBack(message);

            return true;
        }
    }

    /**
     * Asks for a wall post for the given player. The text is trimmed, then inner newlines become
     * spaces, so " hi\nthere " becomes "hi there". Empty text shows the empty warning, more than
     * 90 characters shows the too-long warning, and anything else is posted.
     */
    public static void postOnWall(final String pid) {
        Resources res = CCDirector.sharedDirector().getActivity().getResources();
        final String postMessage = res.getString(R.string.soc_wallWrite);

        final String newPostDescription = res.getString(R.string.soc_newMessageDescriptionText);
        final String placeholder = res.getString (R.string.soc_wallPlaceholder);
        TextLongInputWindow.TextLongInputListener listener = new TextLongInputWindow.TextLongInputListener() {
            @Override
            public void onOk(String text) {
                text = text.trim();
                text = text.replaceAll("\n", " ");
                if (text!=null && text.length()!=0) {
                    if (text.length()>90) SocialityPanel.ShowTooLongMessageWarning();
                    else ServiceLocator.getSocial().messages().postMessage(pid, text);
                } else {
                    SocialityPanel.ShowEmptyMessageWarning();
                }
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onDismiss() {
            }
        };

        TextLongInputWindow.show(postMessage, newPostDescription, null, placeholder, listener, 0);
    }
}
