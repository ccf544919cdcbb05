/*
 * Surface view that, on every size change, gives the cocos2d director the new screen size before
 * running the superclass handler. It then records the old and new sizes in an OrientationConfig,
 * hands that to the graphics service when one is registered, and broadcasts the same object as the
 * orientation-changed notification.
 */
package com.garsanex.android.island.util;

import android.content.Context;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.services.GraphicsService;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.cocos2d.types.CGSize;

public class SizeControllingGLSurfaceView extends CCGLSurfaceView {
    public SizeControllingGLSurfaceView(Context context){
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        CCDirector director = CCDirector.sharedDirector();
        director.setScreenSize((float) w, (float) h);
        super.onSizeChanged(w, h, oldw, oldh);
        OrientationConfig conf = new OrientationConfig(CGSize.make(oldw, oldh), CGSize.make((float) w, (float) h));

        GraphicsService graph = ServiceLocator.getGraphicsService();
        // Skipped when no graphics service is registered; the notification below is posted
        // regardless.
        if (graph != null) {
            graph.setOrientationConfig(conf);
        }
        NotificationCenter.defaultCenter().postNotification("NotifyOrientationChanged", null, conf);
    }
}
