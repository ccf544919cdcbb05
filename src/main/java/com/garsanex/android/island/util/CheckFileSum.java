/*
 * Opens a content file as a stream in one of three modes and can verify an Adler-32 checksum of
 * what was read. MODE_NO_CHECKSUM gives the plain stream. MODE_USE_ENCRYPTED gives a decrypted
 * stream when the activity's CryptoHelper is initialized. MODE_USE_CHECKSUM, the default, wraps
 * the plain stream so every byte read updates the checksum. Callers read the stream from
 * getInputStream, then pass the expected value to compareAndReact.
 */
package com.garsanex.android.island.util;

import android.app.Activity;
import android.util.Log;

import com.garsanex.android.common.CryptoHelper;
import com.garsanex.android.island.IslandActivity;
import com.garsanex.android.island.services.ContentService;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;

import org.cocos2d.nodes.CCDirector;

public class CheckFileSum {
    private Checksum checksum;
    private InputStream mInputStream;
    private IslandActivity mCtx;
    private String filename;
    private static final int LOG = 48;
    private static final int CRASH = 95;
    private static final int LOG_OR_CRASH = 95;
    private static final boolean forceUncryptedFiles = false;
    public static final int MODE_USE_ENCRYPTED = 0;
    public static final int MODE_USE_CHECKSUM = 1;
    public static final int MODE_NO_CHECKSUM = 2;
    private static final int sDefaultMode = MODE_USE_CHECKSUM;

    public CheckFileSum(String pathname)
    {
        this(CCDirector.theApp, pathname);
    }

    public CheckFileSum(String pathname, int mode)
    {
        this(CCDirector.theApp, pathname, mode);
    }


    public CheckFileSum(Activity ctx, String pathname)
    {
        this(ctx, pathname, sDefaultMode);
    }

    /**
     * ctx must be an IslandActivity, since the cast fails otherwise. If encrypted mode is
     * requested without ready crypto, or opening throws an IOException (which is only logged), no
     * stream is set and getInputStream returns null. A decryption failure is rethrown unchecked.
     */
    public CheckFileSum(Activity ctx, String pathname, int mode)
    {
        try
        {
            filename = pathname;
            mCtx = (IslandActivity)ctx;
            CryptoHelper cryptoHelper = mCtx.getCryptoHelper();

            boolean canSpecializeCrypto = true;

            if (cryptoHelper == null || !cryptoHelper.isInitialized())
            {
                canSpecializeCrypto = false;
            }

            if (mode == MODE_NO_CHECKSUM)
            {
                mInputStream = ServiceLocator.getContentService().getInputStream(filename);
                Log.w(this.getClass().getSimpleName(), "using uncrypted file: " + filename);
            } else if (mode == MODE_USE_ENCRYPTED && canSpecializeCrypto)
            {
                try
                {
                    mInputStream = cryptoHelper.openAESRSADecodedFile(pathname);
                } catch(Exception e) {
                    throw new RuntimeException(e);
                }

                Log.w(this.getClass().getSimpleName(), "using crypted file: " + filename);
            }

            if (mode == MODE_USE_CHECKSUM)
            {
                openWithSum();
            }

        }
        catch (IOException e)
        {
            Log.e(this.getClass().getSimpleName(), "failed to open file: " + filename);
        }
    }

    private void openWithSum() throws IOException
    {
        ContentService contentService = ServiceLocator.getContentService();
        InputStream inputStream = contentService.getInputStream(filename);

        checksum = new Adler32();
        mInputStream = new CheckedInputStream(inputStream, checksum);

        Log.w(this.getClass().getSimpleName(), "using checksum: " + filename);
    }

    public InputStream getInputStream()
    {
        return mInputStream;
    }

    /**
     * Does nothing unless checksum mode opened the file, and finishes the activity on a mismatch.
     * The sum covers only the bytes read so far, so call this after reading to the end.
     */
    public void compareAndReact(long value)
    {
        if(checksum == null)
            return;
        
        if(checksum.getValue() != value)
        {
            mCtx.finish();
        }
    }
}
