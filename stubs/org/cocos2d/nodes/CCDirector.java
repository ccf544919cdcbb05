// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.nodes;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;

import org.cocos2d.actions.CCScheduler;
import org.cocos2d.layers.CCScene;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

/**
 * Holds the activity, the view, the window size and the running scene. Its main loop is a handler
 * on the main looper that ticks the scheduler about 60 times a second while a scene runs and the
 * director is not paused. Nothing is drawn.
 */
public class CCDirector {
    public static Activity theApp;
    /** No GL context exists: stays null. */
    public static GL10 gl;

    private static final CCDirector instance = new CCDirector();
    private static final long FRAME_MILLIS = 1000 / 60;

    private Handler handler;
    private CCGLSurfaceView openGLView;
    private final CGSize winSize = CGSize.zero();
    private CCScene runningScene;
    private final ArrayList<CCScene> scenesStack = new ArrayList<CCScene>();
    private boolean isPaused;
    private long lastTick;

    private final Runnable mainLoop = new Runnable() {
        @Override
        public void run() {
            if (runningScene == null || isPaused)
                return;
            long now = SystemClock.uptimeMillis();
            float dt = Math.max(0, (now - lastTick) / 1000f);
            lastTick = now;
            CCScheduler.sharedScheduler().tick(dt);
            startLoop();
        }
    };

    public static CCDirector sharedDirector() {
        return instance;
    }

    private Handler handler() {
        Looper main = Looper.getMainLooper();
        if (handler == null || handler.getLooper() != main)
            handler = new Handler(main);
        return handler;
    }

    private void startLoop() {
        handler().removeCallbacks(mainLoop);
        if (runningScene != null && !isPaused)
            handler().postDelayed(mainLoop, FRAME_MILLIS);
    }

    public Activity getActivity() {
        return theApp;
    }

    /** Takes the view (and its activity); the window size is the display's until the view is sized. */
    public boolean attachInView(View view) {
        openGLView = (CCGLSurfaceView) view;
        theApp = (Activity) view.getContext();
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            setScreenSize(view.getWidth(), view.getHeight());
        } else {
            DisplayMetrics dm = theApp.getResources().getDisplayMetrics();
            setScreenSize(dm.widthPixels, dm.heightPixels);
        }
        return true;
    }

    public CCGLSurfaceView getOpenGLView() {
        return openGLView;
    }

    public void setScreenSize(float w, float h) {
        winSize.set(w, h);
    }

    public CGSize winSize() {
        return CGSize.make(winSize.width, winSize.height);
    }

    public CGSize winSizeRef() {
        return winSize;
    }

    public CGSize displaySize() {
        return winSize();
    }

    /** View coordinates (y down) to GL coordinates (y up). */
    public CGPoint convertToGL(float x, float y) {
        return CGPoint.make(x, winSize.height - y);
    }

    public void convertToGL(float x, float y, CGPoint out) {
        out.set(x, winSize.height - y);
    }

    /**
     * Empty in this stub, which has no GL context; in cocos2d-android this call sets up the GL
     * projection used for drawing.
     */
    public void setProjection(int projection) {
    }

    /**
     * Empty here; cocos2d-android turns GL depth testing on or off through the given GL10.
     */
    public void setDepthTest(GL10 gl, boolean on) {
    }

    // --- scenes

    public CCScene getRunningScene() {
        return runningScene;
    }

    private void setScene(CCScene scene) {
        if (runningScene != null)
            runningScene.onExit();
        runningScene = scene;
        if (scene != null) {
            scene.onEnter();
            scene.onEnterTransitionDidFinish();
        }
        lastTick = SystemClock.uptimeMillis();
        startLoop();
    }

    public void runWithScene(CCScene scene) {
        scenesStack.add(scene);
        setScene(scene);
    }

    public void replaceScene(CCScene scene) {
        CCScene old = runningScene;
        if (!scenesStack.isEmpty())
            scenesStack.remove(scenesStack.size() - 1);
        scenesStack.add(scene);
        setScene(scene);
        if (old != null)
            old.cleanup();
    }

    public void pushScene(CCScene scene) {
        scenesStack.add(scene);
        setScene(scene);
    }

    public void popScene() {
        if (scenesStack.isEmpty())
            return;
        CCScene old = scenesStack.remove(scenesStack.size() - 1);
        if (scenesStack.isEmpty()) {
            end();
            return;
        }
        setScene(scenesStack.get(scenesStack.size() - 1));
        old.cleanup();
    }

    public void end() {
        if (runningScene != null) {
            runningScene.onExit();
            runningScene.cleanup();
        }
        runningScene = null;
        scenesStack.clear();
        handler().removeCallbacks(mainLoop);
    }

    // --- pause

    public void pause() {
        isPaused = true;
    }

    public void resume() {
        if (!isPaused)
            return;
        isPaused = false;
        lastTick = SystemClock.uptimeMillis();
        startLoop();
    }

    public boolean getIsPaused() {
        return isPaused;
    }

    public void onPause() {
        pause();
    }

    public void onResume() {
        resume();
    }
}
