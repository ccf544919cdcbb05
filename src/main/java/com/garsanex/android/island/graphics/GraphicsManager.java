/*
 * Sets up the activity window and OpenGL view for the cocos2d director and keeps the app's
 * graphics settings. The constructor reads the detail and animation flags from the shared
 * preferences file and makes the window fullscreen and kept awake. It then attaches a translucent
 * GL surface to the director and registers a loader that sets projection and depth testing. The
 * flag setters write each change back to the same preference keys and post a notification on the
 * GL thread. The class also keeps name-keyed registries of sheet providers and nodes.
 */
package com.garsanex.android.island.graphics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.services.GraphicsService;
import com.garsanex.android.island.util.OrientationConfig;
import com.garsanex.android.island.util.SizeControllingGLSurfaceView;

import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.opengl.GLResourceHelper;

public class GraphicsManager implements GraphicsService, GLResourceHelper.Resource {

    /**
     * Registering a name again replaces the earlier entry; an unknown name returns null.
     */
    private HashMap<String, SheetProvider> sheets = new HashMap<String, SheetProvider>();
    private HashMap<String, CCNode> nodes = new HashMap<String, CCNode>();
    private boolean has16bitDisplay;
    
    private boolean _isHiDetailed;
	private boolean _isAnimEnable;
    private boolean enableParticles;
	private OrientationConfig mOrientationConfig;
    
    @Override
    public SheetProvider getSheetProvider(String name) {
        return sheets.get(name);
    }
    
    @Override
    public void registerSheetProvider(String name, SheetProvider provider) {
        sheets.put(name, provider);
    }
    
    @Override
    public void registerNode(String name, CCNode node) {
        nodes.put(name, node);
    }
    
    @Override
    public CCNode getNode(String name) {
        return nodes.get(name);
    }
    
    @Override
    public boolean isHiDetailed() {
        return _isHiDetailed;
    }
    
    @Override
    public void setHiDetailed(boolean value) {
        // An unchanged value causes no notification and no preference write.
        if (value != _isHiDetailed) {
            _isHiDetailed = value;
            
            // Queued onto the GL view's thread so listeners run on the render thread rather than
            // the caller's.
            CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                @Override
                public void run() {
                    NotificationCenter.defaultCenter().postNotification("NotifyDetailChanged", null, null);
                }
            });
            
            SharedPreferences.Editor ed = CCDirector.sharedDirector().getActivity().getSharedPreferences("ApplicationPrefsFile", Context.MODE_PRIVATE).edit();
            ed.putBoolean("hiDetail", _isHiDetailed);
            // commit writes synchronously; the constructor reads this same hiDetail key on the
            // next start, defaulting to true.
            ed.commit();
        }
    }
    
    @Override
    public boolean isParticlesEnabled() {
        // Particles need both the device check from the constructor and high detail.
        return enableParticles && _isHiDetailed;
    }
    
    // Scale factor from the screen height in density-independent pixels, multiplied by the display density
    public static float getStretchMultiplier() {
        DisplayMetrics dm = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics();
        float densityDpi = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().densityDpi;
        // heightPixels * 160 is computed in integers before the float division. For example, 800
        // px at 240 dpi gives 533.3, above 480, so density 1.5 returns 1.5, while 480 px at 240
        // dpi gives 320 and returns 0.81 * 1.5 = 1.215.
        float normalizedRealHeight = dm.heightPixels*160/densityDpi;
        if (normalizedRealHeight <= 320) {
            return 0.81f * dm.density;
        } else if (normalizedRealHeight > 320 && normalizedRealHeight <= 480) {
            return 0.9f * dm.density;
        }
        return 1.0f * dm.density;
        
    }
    
    public GraphicsManager(Activity rootActivity) {
        SharedPreferences prefs = rootActivity.getSharedPreferences("ApplicationPrefsFile", Context.MODE_PRIVATE);
        _isHiDetailed = prefs.getBoolean("hiDetail", true);
		_isAnimEnable = prefs.getBoolean("animEnable", true);
        
        // requestWindowFeature must precede setContentView below; Android rejects it once content
        // has been added.
        rootActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rootActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                                       WindowManager.LayoutParams.FLAG_FULLSCREEN);
        rootActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
                                       WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        SizeControllingGLSurfaceView view = new SizeControllingGLSurfaceView(rootActivity);
        
        // Requests 8 bits per RGBA channel, a 16-bit depth buffer and no stencil; the translucent
        // holder format lets the alpha channel show through the surface.
        view.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        view.getHolder().setFormat(PixelFormat.TRANSLUCENT);

        CCDirector.sharedDirector().attachInView(view);
        rootActivity.setContentView(view);
        
        // The loader sets projection mode 1 and switches depth testing on and then off, so depth
        // testing is left disabled.
        GLResourceHelper.sharedHelper().addLoader(this, new GLResourceHelper.GLResourceLoader() {

            @Override
            public void load(GLResourceHelper.Resource sender) {
                CCDirector.sharedDirector().setProjection(1);
                CCDirector.sharedDirector().setDepthTest(CCDirector.gl, true);
                CCDirector.sharedDirector().setDepthTest(CCDirector.gl, false);
            }
            
        }, true);
        
        WindowManager wm = (WindowManager) rootActivity.getSystemService(Activity.WINDOW_SERVICE);
        android.graphics.PixelFormat gfxFormat = new android.graphics.PixelFormat();
        android.graphics.PixelFormat.getPixelFormatInfo(wm.getDefaultDisplay().getPixelFormat(), gfxFormat);
        
        // On a 16-bit display, new textures default to ARGB_4444 to match the screen's depth.
        if (gfxFormat.bitsPerPixel == 16) {
            has16bitDisplay = true;
            CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.ARGB_4444);
        }
        
        // Particles are turned off only for the two device models named here running release
        // 2.3.4; every other device enables them.
        if ((Build.MODEL.equals("HTC Sensation Z710e") || Build.MODEL.equals("HTC Sensation 4G")) && Build.VERSION.RELEASE.equals("2.3.4")) {
            enableParticles = false;
        }
        else {
            enableParticles = true;
        }
    }
    
    public boolean has16bitDisplay() {
		return false;
	}

	@Override
	public void setAnimEnable(boolean isAnim) {
		if (isAnim != _isAnimEnable) {
			_isAnimEnable = isAnim;

			// The runnable reads _isAnimEnable when it runs, so if the flag flips again before
			// then it posts the latest value.
			CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
	            @Override
	            public void run() {
	                NotificationCenter.defaultCenter().postNotification("NotifyShineAnimationChange", _isAnimEnable, null);
	            }
	        });

			// Stored under animEnable, the key the constructor reads with a default of true.
			SharedPreferences.Editor ed = CCDirector.sharedDirector().getActivity().getSharedPreferences("ApplicationPrefsFile", Context.MODE_PRIVATE).edit();
			ed.putBoolean("animEnable", _isAnimEnable);
			ed.commit();
		}
	}

	@Override
	public boolean isAnimEnable() {
		return _isAnimEnable;
	}

	@Override
	public void setOrientationConfig(OrientationConfig config) {
		mOrientationConfig = config;
	}

	@Override
	public OrientationConfig getOrientationConfig() {
		return mOrientationConfig;
	}
}
