package com.garsanex.android.island.minigame;

import android.view.KeyEvent;

import com.garsanex.android.common.FunzayHelper;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.minigame.match3.Match3Scene;
import com.garsanex.android.island.minigame.splash.SplashBeachScene;
import com.garsanex.android.island.minigame.splash.SplashBeachTutorScene;
import com.garsanex.android.island.minigame.splash.SplashBirthdayScene;
import com.garsanex.android.island.minigame.splash.SplashScene;
import com.garsanex.android.island.util.CCComposite9Sprite;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.GLResourceHelper;
import org.cocos2d.types.CGSize;

/**
 * The scene that hosts a minigame. The active instance is kept statically so other code can reach
 * it through getCurrent.
 */
public class MiniGameScene extends CCScene {	
	
	protected static MiniGameScene sInstance;
	public static boolean sMiniGameStart = false;
	
	public static MiniGameScene instance() {
		return sInstance;
	}
	
	public MiniGameLayer mLayer;
	private MainScene.OnDrawDelegate updateCallback;
	/**
	 * Static, so creating a second scene overwrites the id seen by the first.
	 */
	private static String minigameId;
	
	public MiniGameScene(String id) {
		// Must be assigned before buildBackground, which looks up the config by this id.
		minigameId = id;

		buildBackground();
	}
	
	private HashMap<String, Object> getMinigameConfig(String id) {
		return (HashMap<String, Object>)StaticInfo.instance().getMinigames().get(id);
	}
	
	public void buildBackground() {
		CGSize winSize = CCDirector.sharedDirector().winSize();
		
		int[] widths = {1920, 1024, 854, 800, 480};
		int[] heights = {1080, 600, 480, 480, 320};
		String[] names = {"1920x1080.jpg", "1024x600.jpg", "854x480.jpg", "800x480.jpg", "480x320.jpg"};

		int viewWidth = (int)winSize.width;
		int viewHeight = (int)winSize.height;
		
		// first background not wider than the screen, or the smallest one
		int idx = 0;
		while (viewWidth < widths[idx]) {
			idx++;

			if (idx == widths.length - 1)
				break;
		}
		
		boolean isScale = false;
		float scale = 0f;
		// Scale by the larger ratio so the image covers the screen fully, cropping overflow. For
		// example, at 1280x720 with the 1024x600 image, the scale is max(1.2, 1.25) = 1.25.
		if ((viewWidth != widths[idx] || viewHeight != heights[idx])) {
			isScale = true;
			
			float s1 = winSize.height / heights[idx];
			float s2 = winSize.width / widths[idx];
			scale = Math.max(s1, s2);
		}
		
		String bgPath = (String)getMinigameConfig(minigameId).get("background_path_prefix") + "background/" + names[idx];
		CCSprite bg = CCSprite.sprite(bgPath);
		bg.setAnchorPoint(0.5f, 0.5f);

		if(isScale)
            bg.setScale(scale);

		bg.setPosition(winSize.getWidth() / 2, winSize.getHeight() / 2);
		
		addChild(bg, -50);
	}
	
	public static void reallyShow(final String minigame2Config) {
		reallyShow(minigame2Config, null, -999);
	}
	
	/**
	 * Scene creation runs on the GL thread. An unknown type returns without replacing the scene,
	 * after restoring what was disabled at launch.
	 */
	public static void reallyShow(final String minigame2Config, final ArrayList<String> packs, final int level) {
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);

		FunzayHelper.setEnabled(true);
		FunzayHelper.disableNotifications();
		GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask() {
			@Override
			public void perform(GL10 gl) {
				try {
					String type = MiniGame.getMinigameType(minigame2Config);

					if (type.equals("match3")) {
						sInstance = new Match3Scene(minigame2Config, packs);
					}
					else if (type.equals("splash_birthday")) {
						sInstance = new SplashBirthdayScene(minigame2Config, packs);
					}
					else if (type.equals("splash_beach")) {
						sInstance = new SplashBeachScene(minigame2Config, packs, level);
					}
					else if (type.equals("splash_beach_tutor")) {
						sInstance = new SplashBeachTutorScene(minigame2Config, packs);
					}
					else if (type.equals("splash")) {
						sInstance = new SplashScene(minigame2Config, packs);
					}
					else {
						CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
						FunzayHelper.setEnabled(false);
						FunzayHelper.enableNotifications();
						return;
					}
				}
				catch(OutOfMemoryError e) {
					e.printStackTrace();


    				String header = Game.getStringById(R.string.error);
    				String body = Game.getStringById(R.string.error);
    				String closeCaption = Game.getStringById(R.string.buttonOkText);

					// Restores the flag turned off at launch, since no scene will be shown to
					// restore it.
					CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
    				System.gc();

    				AlertLayer.showAlert(header, body, null, null, closeCaption, null);
    				return;
				}

		        // This runs only when a scene was built.
		        sMiniGameStart = true;
		        CCDirector.sharedDirector().pushScene(sInstance);
			}
		});	
	}
	
	/**
	 * Clears sInstance on the GL thread after popping the scene, so instance can still return
	 * this scene until then.
	 */
	public void popScene(Object object) {
		FunzayHelper.setEnabled(false);
		FunzayHelper.enableNotifications();

		GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask() {
			@Override
			public void perform(GL10 gl) {
				releaseScene();
				CCDirector.sharedDirector().popScene();
				sInstance = null;
			}
		});
	}

	/**
	 * Whichever way the scene is popped, the minigame is over once it leaves the screen.
	 */
	@Override
	public void onExit() {
		sMiniGameStart = false;
		super.onExit();
	}
	
	@Override
    public void draw(GL10 gl) {

		if (updateCallback != null) {
			updateCallback.onSceneDrawed();
		}
    }
	
	public void setOnDrawDelegate(MainScene.OnDrawDelegate callback) {
		updateCallback = callback;
	}
	
	public CCNode makeCompositeSprite(CGSize size) {
		return makeCompositeSprite(size, null);
	}
	
	public CCNode makeCompositeSprite(CGSize size, String[] paths) {		
		String[] framePaths = null;
		if (paths != null)
			framePaths = paths;
		else {
			framePaths = new String[]{
	    			"window/frame_bottom_left.png",
	    			"window/frame_bottom_mid.png",
	    			"window/frame_bottom_right.png",
	    			
	    			"window/frame_mid_left.png",
	    			"window/frame_center.png",
	    			"window/frame_mid_right.png",
	    			
	    			"window/frame_top_left.png",
	    			"window/frame_top_mid.png",
	    			"window/frame_top_right.png",
	    	};
		}
		
		return new CCComposite9Sprite(framePaths, size);
	}
	
	public void exit(Object onj) {
		// The exit dialog is ignored while the layer animates. The game stays paused until the
		// player either cancels or confirms.
		if(!mLayer.animationInProgress() ) {
			mLayer.mGame.pauseGame();
			String text = Game.getStringById(R.string.exitGameTitle);
			String msgText = Game.getStringById(R.string.splash_game_exit_text);
			String confirmText = Game.getStringById(R.string.splash_game_exit_button);
			String closeText = Game.getStringById(R.string.buttonCancelText);
			AlertLayer.showAlert(text, msgText, confirmText, new AlertLayer.OnClickListener() {
				@Override
				public void onClick() {
					// Teardown is deferred to the GL thread so it does not run inside the
					// dialog's click handler.
					CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
						@Override
						public void run() {
							popScene(null);
						}
					});
				};
			}, closeText, new AlertLayer.OnClickListener() {
				@Override
				public void onClick() {
					mLayer.mGame.resumeGame();
				}
			});
		}
	}
	
	private void removeChildren() {
		try{
			if(mLayer!=null) mLayer.removeAllChildren(true);
			removeAllChildren(true);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The game is finished before children are removed. Failures are logged so that the pop still
	 * runs.
	 */
	private void releaseScene() {
		try {
			if(mLayer!=null) mLayer.mGame.finishGame();
		}catch(Exception e) {
			e.printStackTrace();
		}
		removeChildren();
	}
	
	/**
	 * Returns true only when the layer is not animating. Requires mLayer to be set.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(mLayer.animationInProgress() ) return false;
		else return true;
	}
}
