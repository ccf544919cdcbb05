/*
 * Copies the whole contents of one file into another through NIO channels, creating the
 * destination first if it does not exist. Opening a FileOutputStream truncates an existing
 * destination, so the result holds only the source's bytes.
 */
package com.garsanex.android.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {
    public static void copyFile(File sourceFile, File destFile)
            throws IOException {

        if(!destFile.exists())
        {
            destFile.createNewFile();
        }
        
        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            // The transfer starts at position 0 of the destination and asks for the source's full
            // size.
            destination.transferFrom(source, 0, source.size());
        } finally {
            // Both channels are closed in the finally block, so they are released even when
            // opening or transferring throws.
            if(source != null) {
                source.close();
            }
            if(destination != null) {
                destination.close();
            }
        }
    }
}
