/*
 * Saves a bitmap as a PNG in the Pictures folder of external storage and tells the player the
 * outcome through AlertLayer. saveImageToPhotoAlbum stores the bitmap in mBitmap. If write
 * permission is already granted it writes the file at once; otherwise it asks for permission and
 * leaves the bitmap pending for a later savePhotoToImageAlbumWithPermission call. The shared
 * instance is whichever object was constructed last.
 */
package com.garsanex.android.island;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.cocos2d.nodes.CCDirector;

public class ImageAlbumHelper
{
    private static ImageAlbumHelper sInstance;
    private Bitmap mBitmap  = null;

    public ImageAlbumHelper ()
    {
        // The constructor records the singleton itself, so instance() only has to construct an
        // object to fill sInstance.
        sInstance = this;
    }

    public static ImageAlbumHelper instance ()
    {
        if (sInstance == null)
            new ImageAlbumHelper();
        return sInstance;
    }

    public void saveImageToPhotoAlbum (Bitmap bitmap)
    {
        try
        {
            int result = ContextCompat.checkSelfPermission(CCDirector.sharedDirector().getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            mBitmap = bitmap;
            if (result == PackageManager.PERMISSION_GRANTED)
            {
                savePhotoToImageAlbumWithPermission();
            }
            else
            {
                // Request code 2 marks this request in the permission result. mBitmap stays set so
                // the image can still be written once permission arrives.
                ActivityCompat.requestPermissions(CCDirector.sharedDirector().getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void savePhotoToImageAlbumWithPermission ()
    {
        // There is nothing to save when no bitmap is pending, for example after a save has already
        // run or reset() was called.
        if (mBitmap == null)
            return;

        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/");
        file.mkdirs();
        Boolean success = true;
        try
        {
            int counter = 0;
            File fileImage;

            // Picks the first unused name: if islandscreen1.png and islandscreen2.png exist,
            // counter stops at 3.
            do
            {
                counter++;
                fileImage = new File(file, "islandscreen" + counter + ".png");
            } while (fileImage.exists());

            FileOutputStream oStream = new FileOutputStream(fileImage);
            // PNG is lossless, so the quality value of 100 does not change the output.
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, oStream);
            try
            {
                // Flush or close failures are only logged; success stays true and the saved
                // message is still shown.
                oStream.flush();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            try
            {
                oStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            mBitmap = null;
            }
        catch (FileNotFoundException e1)
        {
            success = false;
            e1.printStackTrace();
            mBitmap = null;
        }

        Activity activity = CCDirector.sharedDirector().getActivity();
        String alertButton = activity.getString(R.string.buttonCloseText);
        String alertTitle;
        String alertText;

        if (!success)
        {
            alertTitle = activity.getString(R.string.error);
            alertText = activity.getString(R.string.noSdError);
        }
        else
        {
            alertTitle = activity.getString(R.string.screenshotQueryTitleText);
            alertText = activity.getString(R.string.screenSavedText);
        }

        AlertLayer.showAlert(alertTitle, alertText, alertButton, null);
    }

    public void reset()
    {
        mBitmap = null;
    }
}
