/*
 * Finds the launcher activity with an ACTION_MAIN plus CATEGORY_LAUNCHER query on this package,
 * builds it with that intent and runs its lifecycle with ten seconds of main looper time. Any
 * throwable is printed instead of failing the test, so the dump still runs when the start stops
 * partway. It prints the window's view tree and, if the director has a running scene, the cocos2d
 * node tree, one line per node indented two spaces per depth. Hidden items are marked and label
 * text is quoted. If the decor view has a size, it is drawn to target/start-screen.png; NATIVE
 * graphics mode makes that drawing produce real pixels.
 */
package com.garsanex.android.island;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The start command (see README): launches the manifest's launcher activity and prints what the screen holds. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IslandStart {
    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Takes the first match; if the manifest declares no launcher, get(0) throws
        // IndexOutOfBoundsException before anything is printed.
        String name = launchers.get(0).activityInfo.name;
        System.out.println("launcher: " + name);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main);
        try {
            controller.setup();
            // Runs tasks due within the next ten seconds of looper time, including delayed ones
            // posted during startup.
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Throwable e) {
            System.out.println("the start stopped with:");
            e.printStackTrace(System.out);
        }
        Activity activity = controller.get();
        // "(finishing)" marks an activity that called finish during startup.
        System.out.println("activity: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        View root = activity.getWindow().getDecorView();
        printView(root, "");
        if (CCDirector.sharedDirector().getRunningScene() != null) {
            System.out.println("running scene:");
            printNode(CCDirector.sharedDirector().getRunningScene(), "  ");
        }
        // An unmeasured view has zero width or height, and Bitmap.createBitmap rejects zero sizes,
        // so no screenshot is taken then.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // The relative path resolves against the working directory; if target does not exist
            // there, the stream cannot be opened.
            File file = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file.getAbsolutePath());
        }
    }

    private static void printView(View view, String indent) {
        // Buttons extend TextView, so their labels are quoted as well.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)") + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printView(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static void printNode(CCNode node, String indent) {
        String text = node instanceof CCLabel ? " \"" + ((CCLabel) node).getString() + "\"" : "";
        System.out.println(indent + node.getClass().getName() + (node.getVisible() ? "" : " (hidden)") + text);
        // A node without children can return null here, so the walk stops at that node.
        if (node.getChildren() != null) {
            for (CCNode child : node.getChildren()) {
                printNode(child, indent + "  ");
            }
        }
    }
}
