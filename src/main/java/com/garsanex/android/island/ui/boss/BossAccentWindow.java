/*
 * Shows a boss introduction window with two text lines, their avatar images, an NPC avatar and,
 * when the boss has one, a preview of its reward chest; the start button opens the boss's own
 * window. show admits one window at a time through the static showed flag, switches off touch
 * dispatch and pauses the cocos2d director before building the dialog on the UI thread. Texts and
 * avatars come from the options passed in. When none are passed, they come from the boss's
 * accent_window entry in static config, with built-in defaults for the images. The reward list
 * comes from applying a Bonus named by the boss's accent_award_list and can be opened in a chest
 * window.
 */
package com.garsanex.android.island.ui.boss;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.boss.Boss;
import com.garsanex.android.island.boss.BossManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BonusChestAwardWindow;
import com.garsanex.android.island.ui.WindowDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class BossAccentWindow extends WindowDialog {
	
	/**
	 * Fallback images, used whenever the options lack the matching avatar key, including when
	 * there are no options at all.
	 */
	private static final String DEFAULT_NPC_AVATAR = "girl_avatar_xmas.png";
	private static final String DEFAULT_TEXT_1_AVATAR = "avatar_xmasboss_circle.png";
	private static final String DEFAULT_TEXT2_AVATAR = "icons/chests/event_metalchest_01.png";
	
	/**
	 * Shared by all instances, it is set when show is accepted and cleared on dismiss or failed
	 * setup. Any show call in between is ignored.
	 */
	private static boolean showed = false;
	/**
	 * Arguments of the latest instance, read by createLandScapeDialog; each new instance replaces
	 * it.
	 */
	private static Params mParams;
	
	private class Params {

		public Params(String bossId, HashMap<String, Object> _options) {
			this._bossId = bossId;
			this._options = _options;
		}
		
		public String _bossId;
		public HashMap<String, Object> _options;
	}

    public static void show(final String _bossId, final HashMap<String, Object> _options) {
    	if (showed) {
    		return;
    	}
    	    	
    	showed = true;

    	CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
		// Besides blocking touches, the director itself is paused, which halts scene updates while
		// the window is being built and shown.
		CCDirector.sharedDirector().pause();
        CCDirector.sharedDirector().getOpenGLView().post( new Runnable() {                    
            public void run() {
            	new BossAccentWindow(_bossId, _options);
            }
        });
    }

    /**
     * Clears showed if the base class fails to set up the dialog, so later show calls are not
     * blocked.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();        
        showed = false;
    }
    
    /**
     * Options in effect for this window: either the caller's map or one built from config. It is
     * kept as a field because showChestWindow reads the text2 avatar from it later.
     */
    private HashMap<String, Object> mOptions;
    
	public void createLandScapeDialog() {
		String _bossId = mParams._bossId;
        dialog().setContentView(R.layout.xmas_boss_accent_window);
        
        HashMap<String, Object> bosses = StaticInfo.instance().getBosses();
        // Caller options take precedence. The config below is read only when none were passed, and
        // otherwise it is ignored entirely, even for keys the caller left out.
        mOptions = mParams._options;
        
        HashMap<String, Object> bossInfo = (HashMap<String, Object>) bosses.get(_bossId);
        if (mOptions == null && bossInfo != null) {
        	HashMap<String, Object> customeWindows = (HashMap<String, Object>) bossInfo.get("custome_windows");
        	if (customeWindows != null) {
        		HashMap<String, Object> accentWindowOptions = (HashMap<String, Object>) customeWindows.get("accent_window");
        		if (accentWindowOptions != null) {
        			mOptions = new HashMap<String, Object>();
        			
        			// Only entries present in the config are put, so a missing one fails the
        			// containsKey checks below and the defaults are used.
        			if (accentWindowOptions.get("text1_avatar") != null) mOptions.put("text1_avatar", String.valueOf(accentWindowOptions.get("text1_avatar")));
        			if (accentWindowOptions.get("text2_avatar") != null) mOptions.put("text2_avatar", String.valueOf(accentWindowOptions.get("text2_avatar")));
        			if (accentWindowOptions.get("npc_avatar") != null) mOptions.put("npc_avatar", String.valueOf(accentWindowOptions.get("npc_avatar")));
        			
        			if (accentWindowOptions.get("text1") != null) mOptions.put("text1", String.valueOf(accentWindowOptions.get("text1")));
        			if (accentWindowOptions.get("text2") != null) mOptions.put("text2", String.valueOf(accentWindowOptions.get("text2")));
        		}
        	}
        }
        
        // Only the boss with id "2" keeps this image. For any other id it is made invisible but
        // still takes its space in the layout.
        if (!_bossId.equals("2")) {
        	ImageView xmasImage = (ImageView) dialog().findViewById(R.id.imageView3);
        	xmasImage.setVisibility(View.INVISIBLE);
        }
                
        TextView text1View = (TextView) dialog().findViewById(R.id.textView2);
        TextView text2View = (TextView) dialog().findViewById(R.id.textView3);
        
        // text1 and text2 hold string ids that are resolved through Game. When a key is absent,
        // the layout's own text stays.
        if (mOptions != null && mOptions.containsKey("text1")) {
        	text1View.setText(Game.getStringById(String.valueOf(mOptions.get("text1"))));
        }
        
        if (mOptions != null && mOptions.containsKey("text2")) {
        	text2View.setText(Game.getStringById(String.valueOf(mOptions.get("text2"))));
        }
        
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener(){    		
        	@Override
        	public void onDismiss(DialogInterface di) {
        		onDialogDismiss();
            }
        });
        
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {       		
        	@Override
        	public void onShow(DialogInterface di) {
                appear();
            }
        });
        
        Button buttonClose = (Button) dialog().findViewById(R.id.closeButton);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	actionClose();
            }
        });
        
        TextView dialogTitle = (TextView) dialog().findViewById(R.id.titleText);
        dialogTitle.setText(Game.getStringById(R.string.save_and_help));
                
        final ImageView text1Avatar = (ImageView) dialog().findViewById(R.id.avatarText1);
        final ImageView text2Avatar = (ImageView) dialog().findViewById(R.id.avatarText2);
        
        final ImageView glass = (ImageView) dialog().findViewById(R.id.npcGlassView);
        final ImageView npcAvatar = (ImageView) dialog().findViewById(R.id.npcAvatarView);
        
        final RelativeLayout text2Layout = (RelativeLayout) dialog().findViewById(R.id.text2Layout);
        
        // All four bitmaps are fetched before any is set, so if a fetch throws, no image is set
        // and the exception is only printed. The window still opens.
        try {
        	Bitmap text1AvatarImage = mOptions != null && mOptions.containsKey("text1_avatar") ? ServiceLocator.getContentService().getImage((String)(mOptions.get("text1_avatar"))) : ServiceLocator.getContentService().getImage(DEFAULT_TEXT_1_AVATAR);
        	Bitmap text2AvatarImage = mOptions != null && mOptions.containsKey("text2_avatar") ? ServiceLocator.getContentService().getImage((String)(mOptions.get("text2_avatar"))) : ServiceLocator.getContentService().getImage(DEFAULT_TEXT2_AVATAR);  
        	Bitmap npcAvatarImage = mOptions != null && mOptions.containsKey("npc_avatar") ? ServiceLocator.getContentService().getImage((String)(mOptions.get("npc_avatar"))) : ServiceLocator.getContentService().getImage(DEFAULT_NPC_AVATAR);
        	Bitmap glassImage = ServiceLocator.getContentService().getImage("glassAvatar.png");        	
        	
        	text1Avatar.setImageBitmap(text1AvatarImage);
        	text2Avatar.setImageBitmap(text2AvatarImage);
        	
        	glass.setImageBitmap(glassImage);
        	npcAvatar.setImageBitmap(npcAvatarImage);
        	
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        
        ImageView infoView = (ImageView) dialog().findViewById(R.id.info);
        
        final ArrayList<BonusDropItem> accentAwardList = new ArrayList<BonusDropItem>();
        // The info icon and the second text block appear only when the boss config names an award
        // list; otherwise both are GONE and take no space. Bonus.apply produces the drop items,
        // which are cast and copied into one final list shared by both click handlers.
        if (bossInfo != null && bossInfo.containsKey("accent_award_list")) {        	        	
        	
        	String awardListId = String.valueOf(bossInfo.get("accent_award_list"));
        	
        	Bonus bonus = Bonus.makeBonus(awardListId);
    		final ArrayList<BonusDropItem> list = bonus.apply();        		    
            
            for (Object innerObj : list) {
            	accentAwardList.add((BonusDropItem)innerObj);
        	}
            
            infoView.setVisibility(View.VISIBLE);
            
            text2Layout.setVisibility(View.VISIBLE);
            infoView.setOnClickListener(new View.OnClickListener(){          
      			public void onClick(View v){
      				SoundSystem.playSound(R.raw.mouse_click);
      				showChestWindow(_bossId, accentAwardList);
      			}
      		});
            
            text2Avatar.setOnClickListener(new View.OnClickListener(){          
      			public void onClick(View v){
      				SoundSystem.playSound(R.raw.mouse_click);
      				showChestWindow(_bossId, accentAwardList);
      			}
      		});
            
        } else {
        	text2Layout.setVisibility(View.GONE);
        	infoView.setVisibility(View.GONE);
        }
        
        Button buttonStart = (Button) dialog().findViewById(R.id.button);
        // Opens the boss's own window only when the manager knows the boss. The dialog is
        // dismissed either way, which resets showed.
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                BossManager bossManager = ServiceLocator.getProfileState().getBossManager();
                Boss boss = bossManager.getBossById(_bossId);

                if (boss != null) {
                	boss.openWindow();
                }

                dialog().dismiss();
            }
        });

        dialog().show();
	}
	
	/**
	 * Params are stored before createDialog because createLandScapeDialog reads them from mParams.
	 */
	public BossAccentWindow(String bossId, HashMap<String, Object> options) {
		mParams = new Params(bossId, options);        
    	createDialog();
	}
	
	/**
	 * Title and text string ids are built from the boss id; for example, boss "5" gives
	 * reward_boldness_boss_5 and reward_boldness_text_boss_5. The chest image is the text2 avatar,
	 * with the same default fallback the window uses.
	 */
	private void showChestWindow(String _bossId, ArrayList<BonusDropItem> list) {
		String title = Game.getStringById("reward_boldness_boss_"+_bossId);
		String text = Game.getStringById("reward_boldness_text_boss_"+_bossId);
		
		BonusChestAwardWindow.show(list, title, text, mOptions != null && mOptions.containsKey("text2_avatar") ? ((String)(mOptions.get("text2_avatar"))) : DEFAULT_TEXT2_AVATAR, null, Game.getStringById(R.string.buttonCloseText), false);
	}
	
	private void actionClose() {
		SoundSystem.playSound(R.raw.mouse_click);
		dialog().dismiss();
	}
		
	/**
	 * Runs directly in the dismiss callback, unlike BattleResourceWindow, which queues the same
	 * reset onto the GL thread.
	 */
	private void onDialogDismiss() {
		showed = false;
		discard();
	}
}
