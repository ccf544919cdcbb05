/*
 * Static bitmap helpers for a cocos2d Android game. They read the GL framebuffer into a Bitmap,
 * find icons in bundled assets, the app's files directory or a sprite-atlas texture, composite a
 * background and overlays scaled by screen density, and fetch images over HTTP through
 * RequestManager. getBuildingIcon ties the icon sources together: an asset by name, then the asset
 * named in map-object info, then a cached file, then a crop of the sprite texture written to the
 * files directory, and last a locale default. writeIconInFile and readDownloadedIcon share the
 * same slash-separated path under the files directory. The makeBitmap overloads feed two canvas
 * workers that recycle the background and each overlay they draw.
 */
package com.garsanex.android.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;

import com.garsanex.android.island.SymbolsInfo;
import com.garsanex.android.island.SymbolsInfoCache;
import com.garsanex.android.island.graphics.DynamicSpriteFrame;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class BitmapHelpers {

    public static final int FLIP_VERTICAL = 0;
    public static final int FLIP_HORIZONTAL = 1;
    /**
     * Read once, when the class first loads, from the director's activity, so the director must
     * already have an activity before any helper here is touched.
     */
    public static final float DENSITY = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

    /**
     * Captures the whole window at its cocos2d size. glReadPixels needs the GL context to be
     * current, so this belongs on the GL thread; it returns null if GL reports an error after the
     * read.
     */
    public static Bitmap screenshotUIImage() {

        // Get OpenGL Surface Width and Height
        int w = (int) CCDirector.sharedDirector().winSize().width;
        int h = (int) CCDirector.sharedDirector().winSize().height;

        // Read the surface into a buffer
        int bitmap[] = new int[w * h];
        int bitmapBuffer[] = new int[w * h];

        IntBuffer ib = IntBuffer.wrap(bitmap);
        ib.position(0);
        // GL_RGBA bytes land four per int, so each int has red in its low byte and blue in bits 16
        // to 23, the reverse of what ARGB_8888 expects.
        CCDirector.gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

        if(CCDirector.gl.glGetError() != 0) {
            return null;
        }

        // Swap red and blue channels and flip the image vertically
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                int pix = bitmap[i * w + j];
                // Swaps the low byte and byte 2 and keeps alpha and green: 0xFF112233 becomes
                // 0xFF332211.
                int pb = (pix >> 16) & 0xff;
                int pr = (pix << 16) & 0xff0000;
                int pix1 = (pix & 0xff00ff00) | pr | pb;
                // GL rows start at the bottom, so row i is written to row h-i-1; with h=4, row 0
                // ends up as row 3.
                bitmapBuffer[(h - i - 1) * w + j] = pix1;
            }
        }

        return Bitmap.createBitmap(bitmapBuffer, w, h, Bitmap.Config.ARGB_8888);
    }


    /**
     * Resolves iconPath segment by segment under the files directory. It returns null when the
     * file is missing (the exception is only logged), and the caller owns the stream and must
     * close it.
     */
    public static InputStream readDownloadedIcon(String iconPath) {
        File cache = ServiceLocator.getGameService().getActivity().getFilesDir();
        InputStream stream = null;
        String[] path = iconPath.split("/");
        for (int i = 0; i < path.length - 1; i++) {
            cache = new File(cache, path[i]);
        }

        try {
            File icon = new File(cache, path[path.length - 1]);
            stream = new FileInputStream(icon);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return stream;
    }

    /**
     * Returns the content service's stream for the asset name, or null when opening fails with an
     * IOException.
     */
    public static InputStream readIconFromAssets(String iconName) {
        InputStream stream = null;

        try {
            return ServiceLocator.getContentService().getInputStream(iconName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stream;
    }

    /**
     * Tests existence by asking the content service to decode the full image, so this costs a
     * decode per call.
     */
    public static boolean iconExists(final String iconName) {
        Bitmap bmp = ServiceLocator.getContentService().getImage(iconName);
        if(bmp == null){
            return false;
        }

        return true;
    }

    /**
     * Checking also creates the files directory and every intermediate folder of the path, which
     * readDownloadedIcon and writeIconInFile then rely on.
     */
    public static boolean iconExistsInFile(String imageFileName) {
        File cacheF = ServiceLocator.getGameService().getActivity().getFilesDir();
        boolean imageExists = false;
        cacheF.mkdir();
        String[] path = imageFileName.split("/");
        for (int i = 0; i < path.length - 1; i++) {
            cacheF = new File(cacheF, path[i]);
            cacheF.mkdir();
        }

        File icon = new File(cacheF, path[path.length - 1]);
        if (icon.exists()) {
            imageExists = true;
        }
        return imageExists;
    }

    /**
     * Float rect values are truncated to ints, so a frame at x=2.9 starts at pixel 2.
     */
    private static Bitmap cropBitmap(Bitmap source, CGRect frame) {
        return Bitmap.createBitmap(source, (int)frame.origin.x, (int)frame.origin.y, (int)frame.size.width, (int)frame.size.height);
    }

    /**
     * Maps a symbol name to its base sprite-frame name, decodes that frame's whole texture from
     * assets, and crops out the frame rect. It returns null when there is no info or no base.
     * getBuildingIcon wraps this call in a catch-all and falls back to a default icon on any
     * exception.
     */
    public static Bitmap createBitMap(String fileName) {
        SymbolsInfo info = SymbolsInfoCache.instance.infoWithName(fileName);
        if(info == null || info.base == null) {
            return null;
        }
        DynamicSpriteFrame frame = (DynamicSpriteFrame)CCSpriteFrameCache.sharedSpriteFrameCache().spriteFrameByName(info.base);
        return cropBitmap(AndroidHelpers.decodeImage(readIconFromAssets(frame.getTexturePath())), frame.getRect());
    }


    /**
     * Builds the directory chain, creates the file and writes all bytes. It gives up silently,
     * with only the log, if file creation throws, and write errors are logged as well.
     */
    private static void writeIconInFile(byte[] data, String iconPath) {
        File cache = ServiceLocator.getGameService().getActivity().getFilesDir();
        cache.mkdir();
        String[] path = iconPath.split("/");
        for (int i = 0; i < path.length - 1; i++) {
            cache = new File(cache, path[i]);
            cache.mkdir();
        }

        File icon = new File(cache, path[path.length - 1]);
        try {
            icon.createNewFile();
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(icon);
            stream.write(data);
            stream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Exact, case-sensitive match against a fixed set of bare file names; any directory prefix
     * makes the match fail.
     */
    public static boolean checkSpecialImageFile(String fileName){
        return (fileName.equals("money_bucks.png") || fileName.equals("money_piastre.png") || fileName.equals("fly_xp_light.png") || fileName.equals("dollarsSmall.png") ||
                fileName.equals("piastrSmall.png") || fileName.equals("fly_buck_light.png") || fileName.equals("action_energy_drop.png") || fileName.equals("achiv_small_xp.png") ||
                fileName.equals("snipe_gold.png") || fileName.equals("snipe_green.png") || fileName.equals("blueprint-drop.png"));
    }

    /**
     * Returns the first source that works, in this order: icons/<name>.png; then icons/ plus the
     * map-object "icon" entry; then a cached /buildings/<name>.png; then that file generated from
     * the sprite atlas. Returns null only for a null path or when even the default asset cannot be
     * opened.
     */
    public static InputStream getBuildingIcon(String iconPath) {
        InputStream result = null;
        if (iconPath == null) {
            return null;
        }
        // Only a trailing ".png" on a name longer than four characters is stripped: "mill.png"
        // becomes "mill", while ".png" itself is kept.
        if (iconPath.length() > 4 && iconPath.substring(iconPath.length() - 4, iconPath.length()).equals(".png")) {
            iconPath = iconPath.substring(0, iconPath.length() - 4);
        }
        HashMap info = ServiceLocator.getMapObjectInfo().info(iconPath);

        String iconFileName = "/buildings/" + iconPath + ".png";

        if (BitmapHelpers.iconExists("icons/" + iconPath + ".png")) {
            result = BitmapHelpers.readIconFromAssets("icons/" + iconPath + ".png");

        } else if (info != null && BitmapHelpers.iconExists("icons/" + (String) info.get("icon"))) {
            result = BitmapHelpers.readIconFromAssets("icons/" + (String) info.get("icon"));
        }
        else if (BitmapHelpers.iconExistsInFile(iconFileName)) {
            result = BitmapHelpers.readDownloadedIcon(iconFileName);
        } else {
			// The generated icon is encoded to PNG and cached, so the next call for the same name
			// takes the cached-file branch above. Any failure, including a null bitmap from
			// createBitMap, drops to the locale default.
			try{
				Bitmap image = createBitMap(iconPath);
				ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
				image.compress(Bitmap.CompressFormat.PNG, 100, imageStream);
				BitmapHelpers.writeIconInFile(imageStream.toByteArray(), iconFileName);
				result = BitmapHelpers.readDownloadedIcon(iconFileName);
            }catch(Exception e){
                e.printStackTrace();
				try{
					// Only the language code "ru" selects the Russian default; every other locale
					// gets the English one.
					final String loc = Locale.getDefault().getLanguage();
					if (loc.equals("ru")) {
						result = BitmapHelpers.readIconFromAssets("icons/default_building_ru.png");
					} else {
						result = BitmapHelpers.readIconFromAssets("icons/default_building_en.png");
					}
                } catch (Exception exc) {
                    // Both the generation failure and the default-asset failure are logged before
                    // giving up with null.
                    e.printStackTrace();
                    exc.printStackTrace();
                    result = null;
                }
			}
		}
        return result;
    }

    public static Bitmap cropTransparent(Bitmap src) {

        // upperLeft starts past the far corner and bottomRight at the origin, so the first content
        // pixel found sets both. Any pixel whose whole ARGB int is non-zero counts as content,
        // including 0x00FFFFFF, which has zero alpha.
        Point upperLeft = new Point(src.getWidth(), src.getHeight());
        Point bottomRight = new Point(0, 0);
        for (int x = 0; x < src.getWidth(); ++x) {
            for (int y = 0; y < src.getHeight(); ++y) {
                int color = src.getPixel(x, y);
                if(color != 0) {
                    if(x < upperLeft.x)
                        upperLeft.x = x;
                    if(y < upperLeft.y)
                        upperLeft.y = y;
                    if(x > bottomRight.x)
                        bottomRight.x = x;
                    if(y > bottomRight.y)
                        bottomRight.y = y;
                }
            }
        }
        if (upperLeft.x > bottomRight.x || upperLeft.y > bottomRight.y) {
            return src;
        }
        CGPoint start = new CGPoint();
        start.set(upperLeft.x, upperLeft.y);
        // The +1 makes the rectangle include both edge pixels; pixels found at x=3 and x=7 give
        // width 5. A fully transparent source is returned uncropped above.
        CGRect rect = new CGRect(start, CGSize.make(bottomRight.x - upperLeft.x + 1, bottomRight.y - upperLeft.y + 1));
        return BitmapHelpers.cropBitmap(src, rect);
    }

    /**
     * Returns a new mirrored copy and leaves the source as it is. Any flag other than
     * FLIP_VERTICAL or FLIP_HORIZONTAL gives null.
     */
    public static Bitmap flip(Bitmap b, int flag) {

        Matrix matrix = new Matrix();
        if (flag == FLIP_VERTICAL) {
            matrix.preScale(1.0f, -1.0f);
        } else if (flag == FLIP_HORIZONTAL) {
            matrix.preScale(-1.0f, 1.0f);
        } else {
            return null;
        }

        // return bitmap to caller
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);


    }


    /**
     * Decodes an asset straight into a Bitmap through the same stream lookup the icon helpers use.
     */
    public static Bitmap readBitmapfromAssets(String fileName) {

        return AndroidHelpers.decodeImage(readIconFromAssets(fileName));

    }

    /**
     * Decodes the background and overlays from assets and silently drops overlays that fail to
     * decode. It returns null only when neither the background nor any overlay decoded; otherwise
     * the Rect worker scales the caller's frame in place.
     */
    public static Bitmap makeBitmap(int w, int h, String bgName, Rect frame, String ...overlayImageNames) {

        List<Bitmap> overlays = new ArrayList<Bitmap>();

        Bitmap background = null;
        if (bgName != null) {
            background = AndroidHelpers.decodeImage(BitmapHelpers.readIconFromAssets(bgName));
        }


        for (String imgName : overlayImageNames) {
            Bitmap overlay = AndroidHelpers.decodeImage(BitmapHelpers.readIconFromAssets(imgName));
            if (overlay != null) {
                overlays.add(overlay);
            }
        }

        if (background == null && overlays.size() <= 0) {
            return null;
        }

        return makeBitmap(w, h, background, frame, overlays);

    }


    /**
     * Same loading rules as the Rect variant, but the overlays are placed at an offset instead of
     * being stretched into a frame.
     */
    public static Bitmap makeBitmap(int w, int h, String bgName, int startX, int startY, String ...overlayImageNames) {

        List<Bitmap> overlays = new ArrayList<Bitmap>();

        Bitmap background = null;
        if (bgName != null) {
            background = AndroidHelpers.decodeImage(BitmapHelpers.readIconFromAssets(bgName));
        }


        for (String imgName : overlayImageNames) {
            Bitmap overlay = AndroidHelpers.decodeImage(BitmapHelpers.readIconFromAssets(imgName));
            if (overlay != null) {
                overlays.add(overlay);
            }
        }

        if (background == null && overlays.size() <= 0) {
            return null;
        }

        return makeBitmap(w, h, background, startX, startY, overlays);

    }


    /**
     * With no background, each overlay is stretched over the full w by h area.
     */
    public static Bitmap makeBitmap(int w, int h, Iterable<Bitmap> overlays) {

        return makeBitmap(w, h, null, new Rect(0, 0, w, h), overlays);

    }

    public static Bitmap makeBitmap(int w, int h, Bitmap background, Rect frame, Bitmap ...overlays) {

        return makeBitmap(w, h, background, frame, Arrays.asList(overlays));

    }


    /**
     * Works in device pixels: the size and the frame are multiplied by DENSITY and truncated. With
     * density 1.5, w=101 becomes 151. The frame Rect passed in is changed in place, so reusing it
     * scales it again.
     */
    public static Bitmap makeBitmap(int w, int h, Bitmap background, Rect frame, Iterable<Bitmap> overlays) {

        w *= DENSITY;
        h *= DENSITY;

        frame.left *= DENSITY;
        frame.top *= DENSITY;
        frame.right *= DENSITY;
        frame.bottom *= DENSITY;

        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(b);

        // The background is stretched to fill the canvas and then recycled, so the caller must not
        // use it afterwards.
        if (background != null) {
            Rect dst = new Rect(0, 0, w, h);
            c.drawBitmap(background, null, dst, null);
            background.recycle();
        }


        try {
            // Each overlay is stretched into the scaled frame and recycled right after drawing.
            // Any exception discards the partial result and returns null.
            for (Bitmap overlay : overlays) {
                if (overlay != null) {

                    c.drawBitmap(overlay, null, frame, null);
                    overlay.recycle();

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return b;

    }


    public static Bitmap makeBitmap(int w, int h, Bitmap background, int startX, int startY, Bitmap ...overlays) {

        return makeBitmap(w, h, background, startX, startY, Arrays.asList(overlays));

    }


    /**
     * Unlike the Rect worker, only the offset is scaled by DENSITY; w and h stay as given, and
     * overlays are drawn at their own pixel size. With density 2, startX=10 draws at x=20.
     */
    public static Bitmap makeBitmap(int w, int h, Bitmap background, int startX, int startY, Iterable<Bitmap> overlays) {

        startX *= DENSITY;
        startY *= DENSITY;

        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(b);

        if (background != null) {
            Rect dst = new Rect(0, 0, w, h);
            c.drawBitmap(background, null, dst, null);
            background.recycle();
        }


        try {
            for (Bitmap overlay : overlays) {
                if (overlay != null) {

                    c.drawBitmap(overlay, startX, startY, null);
                    overlay.recycle();

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return b;

    }


    /**
     * Fire-and-forget download to dist, with no listener and ignoreCache set to true.
     */
    public static void downloadIcon(String fullSrc, final String dist) {

        downloadIcon(fullSrc, dist, null, true);

    }


    /**
     * The request is never cancelled, because getCancelFlag always returns false.
     */
    public static void downloadIcon(String fullSrc, final String dist, final DownloadIconListener listener, boolean ignoreCache) {

        RequestManager.instance().sendGetRequest(fullSrc, "",
                15000, 1,
                new RequestManager.RequestAdapter() {
                    @Override
                    public void onSuccess(int responseCode, final byte[] data) {
                        // The file write is queued onto the GL view's thread, and the listener is
                        // told of success only after the write, with null data since the bytes are
                        // already on disk.
                        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                BitmapHelpers.writeIconInFile(data, dist);
                                if (listener != null) {
                                    listener.onSuccess(null);
                                }
                            }
                        });

                    }

                    @Override
                    public void onDataReceived(ByteArrayOutputStream baos) {
                    }

                    @Override
                    public void onFailure() {
                        if (listener != null) {
                            listener.onFailure();
                        }
                    }

                    @Override
                    public boolean getCancelFlag() {
                        return false;
                    }
                }, ignoreCache);

    }


    /**
     * Passes the raw response bytes to the listener without decoding or saving them.
     */
    public static void downloadIconFromSrc(String fullSrc, final DownloadIconListener listener) {

        RequestManager.instance().sendGetRequest(fullSrc, "",
                15000, 1,
                new RequestManager.RequestAdapter() {
                    @Override
                    public void onSuccess(int responseCode, final byte[] data) {
                        if (listener != null) {
                            listener.onSuccess(data);
                        }

                    }

                    @Override
                    public void onDataReceived(ByteArrayOutputStream baos) {
                    }

                    @Override
                    public void onFailure() {
                        if (listener != null) {
                            listener.onFailure();
                        }
                    }

                    @Override
                    public boolean getCancelFlag() {
                        return false;
                    }
                });

    }


    public interface DownloadIconListener {
        public void onSuccess(byte[] data);
        public void onFailure();
    }


    /**
     * Downloads the URLs one at a time and consumes srcs: each successful URL is removed and the
     * next request starts from the success callback. Three URLs mean three sequential requests and
     * a single onSuccess call. An empty list returns without calling the listener.
     */
    public static void downloadIconsFromSrc(final ArrayList<String> srcs, final ArrayList<Bitmap> bitmaps, final DownloadIconsListener listener) {

        if (srcs.size() <= 0) {
            return;
        }

        final String url = srcs.get(0);

        RequestManager.instance().sendGetRequest(url, "",
                15000, 1,
                new RequestManager.RequestAdapter() {
                    @Override
                    public void onSuccess(int responseCode, final byte[] data) {

                        // decodeByteArray yields null for data it cannot decode, and that null is
                        // still added, so bitmaps keeps one entry per URL in order.
                        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                        bitmaps.add(bmp);

                        srcs.remove(url);

                        if (srcs.size() <= 0) {

                            if (listener != null) {
                                listener.onSuccess(bitmaps);
                            }

                        } else {

                            downloadIconsFromSrc(srcs, bitmaps, listener);

                        }

                    }

                    @Override
                    public void onDataReceived(ByteArrayOutputStream baos) {
                    }

                    // A failure stops the chain; srcs still holds the failed URL and the rest, and
                    // bitmaps keeps what was decoded so far.
                    @Override
                    public void onFailure() {
                        if (listener != null) {
                            listener.onFailure();
                        }
                    }

                    @Override
                    public boolean getCancelFlag() {
                        return false;
                    }
                });

    }


    public interface DownloadIconsListener {
        public void onSuccess(ArrayList<Bitmap> bitmaps);
        public void onFailure();
    }


}
