/*
 * Shows a promotional dialog with a title, two text lines, an avatar and an NPC portrait, plus a
 * button that opens the gift purchase window. The static show method blocks a second copy with a
 * class-wide flag, stops cocos2d touch input, pauses the director, and builds the window on the
 * OpenGL view's queue. Dismissing the dialog clears the flag and turns touches back on. Texts come
 * from the passed options, or else from the global config.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class FreeGoldAccentWindow extends WindowDialog {
	
	/**
	 * Clears the shared flag when dialog setup fails, so that later show calls are not ignored for
	 * good.
	 */
	@Override
	public void initDialogFail() {
		super.initDialogFail();
		showed = false;
	}

	/**
	 * Holds the options that drive the texts and images. It is replaced by a fresh map with five
	 * keys when config accent texts are found.
	 */
	private HashMap<String, Object> mOptions;
	private Params mParams;

	@SuppressWarnings("unchecked")
	@Override
    public void createLandScapeDialog() {
    	dialog().setContentView(R.layout.xmas_boss_accent_window);
    	mOptions = mParams._options;
    	HashMap<String, Object> texts = new HashMap<String, Object>();
    	// Looks for a nested map under free_gold_accent. When that entry is missing, null or
    	// empty, the global offers_texts_info entry is used instead.
    	if (mOptions != null && mOptions.containsKey("free_gold_accent")) {
			texts = (HashMap<String, Object>)this.mOptions.get("free_gold_accent");
		}
    	if (texts == null) {
			texts = (HashMap<String, Object>) ServiceLocator.getGlobalConfig().get("offers_texts_info");
		} else if (texts.isEmpty()) {
			texts = (HashMap<String, Object>) ServiceLocator.getGlobalConfig().get("offers_texts_info");
		}
    	if (texts != null){
    		// When accent_texts exists, mOptions is rebuilt with all five keys as strings. The
    		// containsKey checks below then always succeed, so the resource defaults apply only
    		// when the passed options are kept.
    		HashMap<String, Object> accentTexts = (HashMap<String, Object>) texts.get("accent_texts");
    		if (accentTexts != null){
    			this.mOptions = new HashMap<String, Object>();
    			this.mOptions.put("text1_avatar", String.valueOf(accentTexts.get("text1_avatar")));
                this.mOptions.put("npc_avatar", String.valueOf(accentTexts.get("npc_avatar")));
                this.mOptions.put("text1", String.valueOf(accentTexts.get("text1")));
                this.mOptions.put("text2", String.valueOf(accentTexts.get("text2")));
                this.mOptions.put("title", String.valueOf(accentTexts.get("title")));
    		}
    	}
    	
		((ImageView)dialog().findViewById(R.id.imageView3)).setVisibility(View.INVISIBLE);
    	
    	TextView text1 = (TextView)dialog().findViewById(R.id.textView2);
    	TextView text2 = (TextView)dialog().findViewById(R.id.textView3);
    	// Option values are string keys resolved through Game.getStringById. Absent keys fall back
    	// to the built-in default strings.
    	if(this.mOptions.containsKey("text1"))
    		text1.setText(Game.getStringById(String.valueOf(this.mOptions.get("text1"))));
    	else
    		 text1.setText(Game.getStringById(R.string.accent_default_text_1_pvp_2));
    	if(this.mOptions.containsKey("text2"))
    		text2.setText(Game.getStringById(String.valueOf(this.mOptions.get("text2"))));
    	else
    		 text2.setText(Game.getStringById(R.string.accent_default_text_2_pvp_2));

    	dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				FreeGoldAccentWindow.this.onDialogDismiss();
			}
		});
		
		dialog().setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				FreeGoldAccentWindow.this.appear();
			}
		});
    	
        ((Button)dialog().findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FreeGoldAccentWindow.this.actionClose();
			}
		});
        
        TextView titleText = (TextView)dialog().findViewById(R.id.titleText);
    	if(this.mOptions.containsKey("title"))
    		titleText.setText(Game.getStringById(String.valueOf(this.mOptions.get("title"))));
    	else
    		 titleText.setText(Game.getStringById(R.string.accent_default_title_pvp_2));
    
        ImageView avatar1 = (ImageView)dialog().findViewById(R.id.avatarText1);
        ImageView glass = (ImageView)dialog().findViewById(R.id.npcGlassView);
        ImageView npc = (ImageView)dialog().findViewById(R.id.npcAvatarView);
        // All bitmaps are fetched before any view is set. An exception from the content service
        // therefore leaves all three image views empty rather than partly filled.
        try {
        	Bitmap bmpAvatar1 = null;
        	Bitmap bmpNpc = null;
        	if(this.mOptions != null && this.mOptions.containsKey("text1_avatar"))
        		bmpAvatar1 = ServiceLocator.getContentService().getImage((String) this.mOptions.get("text1_avatar"));
        	else
        		bmpAvatar1 = ServiceLocator.getContentService().getImage(DEFAULT_TEXT_1_AVATAR);
			
        	if(this.mOptions != null && this.mOptions.containsKey("npc_avatar"))
        		bmpNpc = ServiceLocator.getContentService().getImage((String) this.mOptions.get("npc_avatar"));
        	else
        		bmpNpc = ServiceLocator.getContentService().getImage(DEFAULT_NPC_AVATAR);

        	Bitmap  bmpGlass = ServiceLocator.getContentService().getImage("glassAvatar.png");
        	
			avatar1.setImageBitmap(bmpAvatar1);
			glass.setImageBitmap(bmpGlass);
	        npc.setImageBitmap(bmpNpc);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		ImageView info = (ImageView)dialog().findViewById(R.id.info);
        info.setVisibility(View.GONE);


    	// Plays the click, opens the gift purchase window, then dismisses this dialog, which runs
    	// onDialogDismiss.
    	Button btn = (Button)dialog().findViewById(R.id.button);
        btn.setOnClickListener(new View.OnClickListener() {
			 @Override
		     public void onClick(View v) {
				 SoundSystem.playSound(R.raw.mouse_click);
				 PurchaseGiftsWindow.showDialog();
				 dialog().dismiss();
			 }
		 });

		dialog().show();
    }

    private void actionClose(){
    	SoundSystem.playSound(R.raw.mouse_click);
		dialog().dismiss();
    }

    /**
     * Undoes what show set up: touches are dispatched again and the flag is cleared, so the window
     * can be shown anew.
     */
    private void onDialogDismiss() {
    	CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
    	showed = false;
    	discard();    
    }    
    
    private static final String DEFAULT_NPC_AVATAR = "girlAvatar.png";
    private static final String DEFAULT_TEXT_1_AVATAR = "free_gold_accent_avatar.png";
    
    /**
     * Shared across instances. It is true from the show call until dismissal or a failed setup,
     * and show does nothing while it is set.
     */
    private static boolean showed = false; 
    
    /**
     * Input is blocked and the director paused at once, before the dialog exists, so the scene
     * cannot react while the window is built on the OpenGL view's queue.
     */
    public static void show(HashMap<String, Object> _options){
    	if (showed) return;
    	
    	showed = true;

		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
		CCDirector.sharedDirector().pause();

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new FreeGoldAccentWindow(_options);
            }
        });
       }
    
    /**
     * Sets mParams first, because createLandScapeDialog dereferences it without a null check.
     */
    public FreeGoldAccentWindow(HashMap<String, Object> _options) {
		super();
		
		mParams = new Params(_options);
		
		createDialog();
	}
    
    private class Params {
    	
    	public Params(HashMap<String, Object> _options) {
    		this._options = _options;
    	}
    	
    	public HashMap<String, Object> _options;
    }

    
}
