/*
 * Sets up the Android window and GL surface for the game and holds display options plus two
 * name-keyed caches. The constructor must run before anything else sets the activity's content
 * view, because it requests the no-title feature and only then installs the surface view. It also
 * reads the persisted hiDetail flag, switches to 16-bit bitmap loading on 16-bit displays, and
 * marks detail unsupported on two specific device models. isReady combines that support flag with
 * the user's flag, which setEnabled persists and announces.
 */
package com.garsanex.android.island.render;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.island.services.TextureCache;
import com.garsanex.android.island.util.GameSurfaceView;

import java.util.HashMap;

public class DisplaySettings implements TextureCache, org.cocos2d.opengl.g.c {
	private boolean detailEnabled;
	private boolean use16BitFormat;
	private boolean detailSupported;
	
	private HashMap<String, TextureNodeCache> nodeCache = new HashMap<String, TextureNodeCache>();
	private HashMap<String, org.cocos2d.h.f> frameCache = new HashMap<String, org.cocos2d.h.f>();

    public  DisplaySettings(Activity activity){
		final SharedPreferences mPrefs = activity.getSharedPreferences("ApplicationPrefsFile",
                Context.MODE_PRIVATE);	
    
		// Detail defaults to on when nothing has been saved.
		detailEnabled = mPrefs.getBoolean("hiDetail", true);
		
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        GameSurfaceView view = new GameSurfaceView(activity);
        view.a(8, 8, 8, 8, 16, 0);
		
		view.getHolder().setFormat(PixelFormat.TRANSLUCENT);
	    org.cocos2d.h.c.h().a(view);
		activity.setContentView(view);
		
		org.cocos2d.opengl.g.a().a(this, new org.cocos2d.opengl.g.b(){
			@Override
			public void a(org.cocos2d.opengl.g.c event) {
				org.cocos2d.h.c.h().a(1);
				org.cocos2d.h.c.h().b( org.cocos2d.h.c.d_3,true );	
				org.cocos2d.h.c.h().b( org.cocos2d.h.c.d_3,false );					
			}
		}, true);
		
		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			PixelFormat pixelFormat = new PixelFormat();
		PixelFormat.getPixelFormatInfo( windowManager.getDefaultDisplay().getPixelFormat(), pixelFormat);
	// 16-bit displays switch bitmap loading to ARGB_4444.
	if(pixelFormat.bitsPerPixel == 16) {
    use16BitFormat = true;
    org.cocos2d.opengl.e.a(Bitmap.Config.ARGB_4444);
	}
		
        // Two device models on release 2.3.4 get detailSupported false; every other device gets
        // true.
        if(
        		(android.os.Build.MODEL.equals("HTC Sensation Z710e") || android.os.Build.MODEL.equals("HTC Sensation 4G"))
        		&& android.os.Build.VERSION.RELEASE.equals("2.3.4")
        		)
            detailSupported = false;
        else
        	detailSupported = true;
	}

    @Override
    public TextureNodeCache getTexture(String name) {
    	return nodeCache.get(name);
	}

	@Override
	public void putSprite(String name, TextureNodeCache node) {
		nodeCache.put(name, node);
		
	}

	@Override
	public void putTextureRect(String name, org.cocos2d.h.f rect) {
		frameCache.put(name, rect);
		
	}

	@Override
	public org.cocos2d.h.f getTextureRect(String name) {
		
		return frameCache.get(name);
	}
	
	@Override
	public boolean isCached(){
		return detailEnabled;
	}
	
	public boolean isHiDetailSupported(){
		return false;
	}
	
	
	@Override
	public void setEnabled(boolean isEnabled){
		// An unchanged value returns early, so no event is posted and nothing is written.
		if(isEnabled == detailEnabled) return;
		detailEnabled = isEnabled;
		// The NotifyDetailChanged event is handed to org.cocos2d.h.c.h().f() as a Runnable rather
		// than sent here. The flag is then saved under the same preferences key the constructor
		// reads.
		org.cocos2d.h.c.h().f().a(new Runnable(){
			@Override
			public void run() {
				EventBus.getInstance().notifyListeners("NotifyDetailChanged", null,null);
			}});
		Context ctx = org.cocos2d.h.c.h().b();
		final SharedPreferences mPrefs = ctx.getSharedPreferences("ApplicationPrefsFile",
                Context.MODE_PRIVATE);	
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putBoolean("hiDetail", detailEnabled);
		edit.commit();
	}


	@Override
	public boolean isReady() {	
		return detailSupported && detailEnabled;
	}

	public static float getScaleFactor(){

        float scale = 1.0f;
		DisplayMetrics m = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics();
        float dpi2 = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().densityDpi;
		// Screen height in density-independent units picks the scale: 480 px at 240 dpi is 320, so
		// the result is 0.81 × density 1.5 = 1.215. Above 480 units the scale stays 1.
		float newSize = m.heightPixels*160/dpi2;
        if (newSize<=320)
        scale = 0.81f;
        else if ((newSize>320)&&(newSize<=480))
        scale = 0.9f;

        return m.density * scale;
	}

}
