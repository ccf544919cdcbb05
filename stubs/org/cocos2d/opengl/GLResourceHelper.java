// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.opengl;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import android.os.Handler;
import android.os.Looper;

import org.cocos2d.nodes.CCDirector;

/**
 * Runs "GL thread" tasks: with no GL thread they are posted to the main looper. Keeps the resource
 * loaders (no GL context is ever lost, so they run only when added with load-now).
 */
public class GLResourceHelper {
    public interface Resource {
    }

    public interface GLResourceLoader {
        void load(Resource res);
    }

    public interface GLResorceTask {
        void perform(GL10 gl);
    }

    private static final GLResourceHelper instance = new GLResourceHelper();

    private final ArrayList<Object[]> loaders = new ArrayList<Object[]>();

    public static GLResourceHelper sharedHelper() {
        return instance;
    }

    public void addLoader(Resource res, GLResourceLoader loader, boolean loadNow) {
        loaders.add(new Object[] { res, loader });
        if (loadNow)
            loader.load(res);
    }

    public void perform(final GLResorceTask task) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                task.perform(CCDirector.gl);
            }
        });
    }
}
