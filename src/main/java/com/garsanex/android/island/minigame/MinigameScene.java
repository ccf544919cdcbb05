package com.garsanex.android.island.minigame;

import android.view.KeyEvent;

import com.garsanex.android.common.FunzayHelper;
import com.garsanex.android.island.CountdownDialog;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ScreenCapture;
import com.garsanex.android.island.match3.MinigameLayer;
import com.garsanex.android.island.minigame2.BirthdayRewardPanel;
import com.garsanex.android.island.minigame2.MinigameInfoPanel;
import com.garsanex.android.island.minigame2.PursuitWindow;
import com.garsanex.android.island.minigame2.ReadyRewardPanel;
import com.garsanex.android.island.render.ScreenshotNode;
import com.garsanex.android.island.util.NinePartFrame;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.h.c;

/**
 * The scene that hosts a minigame. The active instance is kept statically so other code can reach
 * it through getCurrent.
 */
public class MinigameScene extends ScreenshotNode {	
	
	private static MinigameScene currentScene;
	
	public static MinigameScene getCurrent() {
		return currentScene;
	}
	
	public SplashLayer hud;
	private ScreenCapture.DrawCallback updateCallback;
	/**
	 * Static, so creating a second scene overwrites the id seen by the first.
	 */
	private static String minigameId;
	
	public MinigameScene(String id) {
		// Must be assigned before createBackground, which looks up the config by this id.
		minigameId = id;

		createBackground();
	}
	
	private HashMap<String, Object> getMinigameConfig(String id) {
		return (HashMap<String, Object>)GameConfig.getInstance().getMinigame().get(id);
	}
	
	public void createBackground() {
		org.cocos2d.m.f winSize = c.h().i();
		
		int[] widths = {1920, 1024, 854, 800, 480};
		int[] heights = {1080, 600, 480, 480, 320};
		String[] names = {"1920x1080.jpg", "1024x600.jpg", "854x480.jpg", "800x480.jpg", "480x320.jpg"};

		int viewWidth = (int)winSize.a;
		int viewHeight = (int)winSize.b;
		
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
			
			float s1 = winSize.b / heights[idx];
			float s2 = winSize.a / widths[idx];
			scale = Math.max(s1, s2);
		}
		
		String bgPath = (String)getMinigameConfig(minigameId).get("background_path_prefix") + "background/" + names[idx];
		org.cocos2d.h.g bg = org.cocos2d.h.g.c(bgPath);
		bg.setAnchorPoint(0.5f, 0.5f);

		if(isScale)
            bg.setScale(scale);

		bg.setPosition(winSize.b() / 2, winSize.c() / 2);
		
		addChild(bg, -50);
	}
	
	public static void launch(final String minigame2Config) {
		launchScene(minigame2Config, null, -999);
	}
	
	/**
	 * Scene creation runs on the GL thread. An unknown type returns without replacing the scene or
	 * re-enabling what line 734 disabled.
	 */
	public static void launchScene(final String minigame2Config, final ArrayList<String> packs, final int level) {
		org.cocos2d.c.d.b().a(false);

		FunzayHelper.setEnabled(true);
		FunzayHelper.disableNotifications();
		org.cocos2d.opengl.g.a().a(new org.cocos2d.opengl.g.a_2() {
			@Override
			public void a(GL10 gl) {
				try {
					String type = Minigame.getMinigameType(minigame2Config);

					if (type.equals("match3")) {
						currentScene = new MinigameLayer(minigame2Config, packs);
					}
					else if (type.equals("splash_birthday")) {
						currentScene = new BirthdayRewardPanel(minigame2Config, packs);
					}
					else if (type.equals("splash_beach")) {
						currentScene = new MinigameInfoPanel(minigame2Config, packs, level);
					}
					else if (type.equals("splash_beach_tutor")) {
						currentScene = new ReadyRewardPanel(minigame2Config, packs);
					}
					else if (type.equals("splash")) {
						currentScene = new PursuitWindow(minigame2Config, packs);
					}
					else
						return;
				}
				catch(OutOfMemoryError e) {
					e.printStackTrace();


    				String header = IslandGameController.getLocalizedStringById(R.string.error);
    				String body = IslandGameController.getLocalizedStringById(R.string.error);
    				String closeCaption = IslandGameController.getLocalizedStringById(R.string.buttonOkText);

					// Restores the flag turned off at launch, since no scene will be shown to
					// restore it.
					org.cocos2d.c.d.b().a(true);
    				System.gc();

    				MessageDialog.show(header, body, closeCaption, null);
    				return;
				}

		        // Replaces the running scene with a 0.5 s transition. This runs only when a scene
		        // was built.
		        c.h().c(org.cocos2d.l.a_2.a(0.5f, currentScene));
			}
		});	
	}
	
	/**
	 * Clears currentScene on the GL thread after popping the scene, so getCurrent can still return
	 * this scene until then.
	 */
	public void close(Object object) {
		FunzayHelper.setEnabled(false);
		FunzayHelper.enableNotifications();

		org.cocos2d.opengl.g.a().a(new org.cocos2d.opengl.g.a_2() {
			@Override
			public void a(GL10 gl) {
				c.h().m();
				currentScene = null;
			}
		});
	}
	
	@Override
    public void draw(GL10 gl) {

		if (updateCallback != null) {
			updateCallback.onDraw();
		}
    }
	
	public void requestCapture(ScreenCapture.DrawCallback callback) {
		updateCallback = callback;
	}
	
	public org.cocos2d.h.f createFrame(org.cocos2d.m.f size) {
		return createFrame(size, null);
	}
	
	public org.cocos2d.h.f createFrame(org.cocos2d.m.f size, String[] paths) {		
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
		
		org.cocos2d.h.f  frame = new NinePartFrame(framePaths, size);
		return frame;
	}
	
	public void confirmExit(Object onj) {
		// The exit dialog is ignored while the HUD animates. The board stays paused until the
		// player either cancels or confirms.
		if(!hud.isAnimating() ) {
			hud.board.pause();
			String text = IslandGameController.getLocalizedStringById(R.string.exitGameTitle);
			String msgText = IslandGameController.getLocalizedStringById(R.string.splash_game_exit_text);
			String confirmText = IslandGameController.getLocalizedStringById(R.string.splash_game_exit_button);
			String closeText = IslandGameController.getLocalizedStringById(R.string.buttonCancelText);
			CountdownDialog.show(text, msgText, confirmText, new CountdownDialog.Callback() {
				@Override
				public void onClick() {
					// Teardown is deferred through the main handler so it does not run inside the
					// dialog's click handler.
					c.h().f().a(new Runnable() {
						@Override
						public void run() {
							releaseScene();
							close(null);
						}
					});
				};
			}, closeText, new CountdownDialog.Callback() {
				@Override
				public void onClick() {
					hud.board.resume();
				}
			});
		}
	}
	
	private void removeChildren() {
		try{
			if(hud!=null) hud.removeAllChildren(true);
			removeAllChildren(true);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The board is released before children are removed. Failures are logged so that close still
	 * runs.
	 */
	private void releaseScene() {
		try {
			if(hud!=null) hud.board.release();
		}catch(Exception e) {
			e.printStackTrace();
		}
		removeChildren();
	}
	
	/**
	 * Returns true only when the HUD is not animating. Requires hud to be set.
	 */
	public boolean handleKey(int keyCode, KeyEvent event) {
		if(hud.isAnimating() ) return false;
		else return true;
	}
}
