/*
 * Loads, caches, composes and saves bitmaps and files for the game. Bundled assets go through
 * ServiceLocator's asset loader, while internal files live under the activity's files directory,
 * addressed by "/"-separated paths whose folders are created on demand. openBuildingIcon ties
 * these together: it tries a bundled icon, then an icon named in the key-value store, then a
 * cached internal file. Failing those, it crops the image from a sprite atlas, writes it to
 * internal storage and reads it back. downloadFile fetches through RequestManager and stores the
 * response body with writeInternalFile.
 */
package com.garsanex.android.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;

import com.garsanex.android.island.SymbolInfo;
import com.garsanex.android.island.SymbolRegistry;
import com.garsanex.android.island.render.AtlasSpriteFrame;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

public class ResourceHelper {
    /**
     * Callbacks for downloadFile: onComplete runs after the downloaded bytes have been written,
     * and onError runs when the request listener's getUidList callback fires.
     */
    public interface DownloadListener
    {
        public void onComplete();
        public void onError();
    }
    /**
     * Screen density, read once when the class initializes; composeBitmap scales its offsets by
     * it.
     */
    public static final float density = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;
    
    /**
     * Returns the current frame as a bitmap, or null when glGetError reports a problem after the
     * read; glReadPixels returns rows starting from the bottom, which is why rows are flipped.
     */
    public static Bitmap captureScreen () {
        int width = (int) org.cocos2d.h.c.h().k().a;
        int height = (int) org.cocos2d.h.c.h().k().b;
        
        int[] pixels = new int[width * height];
        int[] resultingPixelsArray = new int[width * height];
         
        // Read the pixels
        IntBuffer ib = IntBuffer.wrap(pixels);
        ib.position(0);
        org.cocos2d.h.c.d_3.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
        int error = org.cocos2d.h.c.d_3.glGetError();
        if (error == GL10.GL_NO_ERROR) {
             // Convert the GL pixel layout to Android's ARGB layout
             for (int y = 0; y < height; y++) {
                 for (int x = 0; x < width; x++) {
                     // The swap keeps alpha and green and exchanges the lowest and third bytes, so
                     // 0x11223344 becomes 0x11443322; the masks also discard the sign bits that >>
                     // copies in. Source row y = 0 lands in row height - 1.
                     int pixel = pixels[y * width + x];
                      
                     // Swap red and blue components
                     pixel = (pixel & 0xFF00FF00) | ((pixel << 16) & 0x00FF0000) | ((pixel >> 16) & 0x000000FF);
                      
                     // Write pixel to the vertically flipped array
                     resultingPixelsArray[(height - y - 1) * width + x] = pixel;
                 }
             }
              
             return (Bitmap.createBitmap(resultingPixelsArray, width, height, Bitmap.Config.ARGB_8888));
         } else {
             return null;
         }
    }
    
    /**
     * Walks the "/"-separated name below the files directory and opens the last segment; a missing
     * file prints the stack trace and gives null, so callers must check for null.
     */
    public static InputStream openInternalFile(String name) {
        InputStream result = null;
        
        File file = ServiceLocator.getGameController().getActivity().getFilesDir();
        
        String [] array = name.split("/");
        for (int i = 0; i < array.length - 1; ++i) {
            file = new File (file, array[i]);
        }
        
        try {
            result = new FileInputStream(new File(file, array[array.length - 1]));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        
        return (result);
    }
    
    /**
     * Opens an asset through the asset loader; I/O failures are printed and give null.
     */
    public static InputStream openResource(String name) {
        InputStream result = null;
        
        try {
            result = ServiceLocator.getAssetLoader().openStream(name);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return (result);
    }

    /**
     * Treats an asset as existing when the asset loader decodes a non-null bitmap for it, which
     * means the whole image is decoded just to answer.
     */
    public static boolean resourceExists(String name) {
        return (ServiceLocator.getAssetLoader().loadBitmap(name) != null);
    }
    
    /**
     * Creates the files directory and each folder on the path as a side effect of the check, so a
     * later writeInternalFile to the same path finds them already present.
     */
    public static boolean internalFileExists(String name) {        
        File file = ServiceLocator.getGameController().getActivity().getFilesDir();
        file.mkdir();
        
        String [] array = name.split("/");
        for (int i = 0; i < array.length - 1; ++i) {
            file = new File (file, array[i]);
            file.mkdir();
        }
        
        file = new File (file, array[array.length - 1]);
        
        return (file.exists());
    }
    
    /**
     * Passes the four values read from textureRect to Bitmap.createBitmap as x, y, width and
     * height, in that order.
     */
    private static Bitmap cropBitmap(Bitmap bitmap, org.cocos2d.m.e textureRect) {
        return (Bitmap.createBitmap(bitmap, 
                (int) textureRect.a.a, (int) textureRect.a.b, 
                (int) textureRect.b.a, (int) textureRect.b.b));
    }
    
    /**
     * Looks up the symbol's base name and resolves it to an AtlasSpriteFrame. It then decodes the
     * whole atlas texture that the frame names and crops out the frame's texture rect. Returns
     * null when the symbol or its base is missing.
     */
    public static Bitmap loadBlueprintBitmap(String name) {
        Bitmap result = null;
        
        SymbolInfo sym = SymbolRegistry.sharedInstance.getSymbol(name);
        if (sym != null && sym.base != null) {
            org.cocos2d.h.h frame = org.cocos2d.h.i.a().a(sym.base);
            Bitmap atlasBitmap = CommonUtils.decodeBitmap(ResourceHelper.openResource(((AtlasSpriteFrame) frame).getTextureName()));
            result = cropBitmap(atlasBitmap, ((AtlasSpriteFrame) frame).getTextureRect());
        }
        
        return (result);
    }
    
    /**
     * Creates the folders along the path, then the file, and writes all the bytes, replacing any
     * earlier contents; if the file cannot be created, the data is not written.
     */
    private static void writeInternalFile(byte [] data, String name) {
        File file = ServiceLocator.getGameController().getActivity().getFilesDir();
        file.mkdir();
        
        String [] array = name.split("/");
        for (int i = 0; i < array.length - 1; ++i) {
            file = new File (file, array[i]);
            file.mkdir();
        }
        
        file = new File (file, array[array.length - 1]);
        
        try {
            file.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(data);
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Exact, case-sensitive match against eleven file names, extension included.
     */
    public static boolean isMoneyIcon(String name) {
        return (name.equals("money_bucks.png") || name.equals("money_piastre.png") ||
               name.equals("fly_xp_light.png") || name.equals("dollarsSmall.png") || 
               name.equals("piastrSmall.png") || name.equals("fly_buck_light.png") ||
               name.equals("action_energy_drop.png") || name.equals("achiv_small_xp.png") ||
               name.equals("snipe_gold.png") || name.equals("snipe_green.png") ||
               name.equals("blueprint-drop.png"));
    }

    /**
     * Returns null for a null name. Otherwise it tries, in order, a bundled icon, the icon named
     * under "icon" in the key-value store entry for this name, an icon cached earlier in internal
     * storage, and a fresh render from the blueprint atlas.
     */
    public static InputStream openBuildingIcon(String name) {
        InputStream result = null;
        
        if (name == null) {
            return (null);
        }
        
        // Strips a trailing ".png" so that "farm.png" and "farm" look up the same icon; a name
        // that is only ".png" is kept.
        if (name.length() > 4 && name.substring(name.length() - 4, name.length()).equals(".png")) {
            name = name.substring(0, name.length() - 4);
        }
        
        HashMap<String, Object> params = ServiceLocator.getKeyValueStore().getValue(name);
        
        String internalPath = "/buildings/" + name + ".png";
        
        if (ResourceHelper.resourceExists("icons/" + name + ".png")) {
            result = ResourceHelper.openResource("icons/" + name + ".png");
        } else if (params != null && ResourceHelper.resourceExists("icons/" + ((String) params.get("icon")))) {
            result = ResourceHelper.openResource("icons/" + (String) params.get("icon"));
        } else if (internalFileExists(internalPath)) {
            result = openInternalFile(internalPath);
        } else {
            // Render the icon from the blueprint atlas and cache it in internal storage
            try {
                // If no atlas image exists, loadBlueprintBitmap gives null and compress throws,
                // which lands in the catch block and falls back to the default icon.
                Bitmap blueprintBitmap = loadBlueprintBitmap(name);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                blueprintBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                writeInternalFile(outputStream.toByteArray(), internalPath);
                result = openInternalFile(internalPath);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // The default icon is chosen by the device language: Russian gets the _ru
                    // image, and every other language gets the _en one.
                    result = Locale.getDefault().getLanguage().equals("ru") ? openResource("icons/default_building_ru.png") : 
                         openResource("icons/default_building_en.png");
                } catch (Exception e2) {
                    e.printStackTrace();
                    e2.printStackTrace();
                    result = null;
                }
            }
        }
        
        return (result);
    }
    
    /**
     * Finds the bounding box of pixels whose ARGB value is non-zero, so a pixel counts as content
     * unless all its bits are zero; a bitmap with no such pixel is returned unchanged. For
     * instance, content in columns 3 to 7 and rows 2 to 4 gives a 5 by 3 crop starting at (3, 2).
     */
    public static Bitmap trimTransparent(Bitmap bitmap) {
        Point boundsMin = new Point(bitmap.getWidth(), bitmap.getHeight());
        // boundsMin starts past the far edge and boundsMax before the near edge, so both close in
        // on the content.
        Point boundsMax = new Point(-1, -1);
        
        for (int i = 0; i < bitmap.getWidth(); ++i) {
            for (int j = 0; j < bitmap.getHeight(); ++j) {
                if (bitmap.getPixel(i, j) != 0) {
                    if (i < boundsMin.x) {
                        boundsMin.x = i;
                    }
                    if (j < boundsMin.y) {
                        boundsMin.y = j;
                    }
                    if (i > boundsMax.x) {
                        boundsMax.x = i;
                    }
                    if (j > boundsMax.y) {
                        boundsMax.y = j;
                    }
                }
            }
        }
        
        if (boundsMax.x < 0) {
            return (bitmap);
        }
        
        org.cocos2d.m.d p1 = new org.cocos2d.m.d();
        p1.b(boundsMin.x, boundsMin.y);
        // The crop size is max minus min plus one, so it includes the last opaque row and column.
        return (cropBitmap(bitmap, new org.cocos2d.m.e(p1, org.cocos2d.m.f.a(boundsMax.x - boundsMin.x + 1, boundsMax.y - boundsMin.y + 1))));
    }
    
    /**
     * Type 0 mirrors top to bottom, type 1 mirrors left to right, and any other type gives null.
     */
    public static Bitmap flipBitmap(Bitmap bitmap, int type) {
        Matrix matrix = new Matrix();
        if (type == 0) {
            matrix.preScale(1, -1);
        } else if (type == 1) {
            matrix.preScale(-1, 1);
        } else {
            return (null);
        }
        return (Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
  }
    
    public static Bitmap loadBitmapFromResource(String name) {
        return (CommonUtils.decodeBitmap(ResourceHelper.openResource(name)));
    }
    
    public static Bitmap composeBitmap(int width, int height, Bitmap background, int x, int y, Bitmap... bitmaps) {
        return composeBitmap(width, height, background, x, y, java.util.Arrays.asList(bitmaps));
    }
    
    /**
     * Offsets are multiplied by density and truncated, so x = 5 at density 1.5 becomes 7. The
     * background is stretched to the whole size, while every other bitmap is drawn unscaled at the
     * same offset and null entries are skipped. Each drawn bitmap, background included, is
     * recycled, so callers cannot use them afterwards. An exception while drawing the layers gives
     * null.
     */
    public static Bitmap composeBitmap(int width, int height, Bitmap background, int x, int y, Iterable<Bitmap> bitmaps) {
        x *= density;
        y *= density;
        
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);
        
        if (background != null) {
            c.drawBitmap(background, null, new Rect(0, 0, width, height), null);
            background.recycle();
        }
        
        try {
            for (Bitmap bm : bitmaps) {
                if (bm != null) {
                    c.drawBitmap(bm, x, y, null);
                    bm.recycle();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return (null);
        }
        
        return (result);
    }
    
    /**
     * Downloads without a listener, with sendUid set to true.
     */
    public static void downloadFile(String url, final String path) {
        downloadFile(url, path, null, true);
    }
    
    /**
     * Writes the response bytes to path in internal storage and then calls onComplete. The
     * listener's getUidList callback is reported as onError, progress is ignored, and the request
     * is never reported as cancelled.
     */
    public static void downloadFile(String url, final String path, final DownloadListener eventListener, boolean sendUid) {
        RequestManager.getInstance().request(url, "", 15000, 1, new RequestManager.RequestListener() {
            @Override
            public void getUidList() {
                if (eventListener != null) {
                    eventListener.onError();
                }
            }
            
            @Override
            public void onProgress(ByteArrayOutputStream responseStream) {
                
            }
            
            @Override
            public void onRawResponse(int responseCode, final byte[] data) {
                // The write and the completion callback are handed off as a Runnable rather than
                // run inside onRawResponse itself.
                org.cocos2d.h.c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        writeInternalFile(data, path);
                        if (eventListener != null) {
                            eventListener.onComplete();
                        }
                    }
                });
            }
            
            @Override
            public boolean isCancelled() {
                return false;
            }
        }, sendUid);
    }
}
