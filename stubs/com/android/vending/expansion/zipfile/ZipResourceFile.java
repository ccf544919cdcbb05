// Stand-in for the APK Expansion zip library's ZipResourceFile (Play licensing/expansion library, served by no registry):
// reads the expansion zip from the file system through java.util.zip.
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    /**
     * Unlike the library's ZipEntryRO, this one keeps no data offset or compression method, so it
     * offers no asset file descriptor or uncompressed check.
     */
    public static final class ZipEntryRO {
        public final String mZipFileName;
        public final String mFileName;
        public final long mCRC32;
        public final long mCompressedLength;
        public final long mUncompressedLength;

        ZipEntryRO(String zipFileName, ZipEntry entry) {
            mZipFileName = zipFileName;
            mFileName = entry.getName();
            mCRC32 = entry.getCrc();
            mCompressedLength = entry.getCompressedSize();
            mUncompressedLength = entry.getSize();
        }

        public String getZipFileName() {
            return mZipFileName;
        }
    }

    private final LinkedHashMap<String, ZipEntryRO> entries = new LinkedHashMap<String, ZipEntryRO>();
    private final LinkedHashMap<String, ZipFile> zips = new LinkedHashMap<String, ZipFile>();

    public ZipResourceFile(String zipFileName) throws IOException {
        addPatchFile(zipFileName);
    }

    void addPatchFile(String zipFileName) throws IOException {
        ZipFile zip = new ZipFile(zipFileName);
        zips.put(zipFileName, zip);
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
            ZipEntry entry = e.nextElement();
            if (!entry.isDirectory()) {
                entries.put(entry.getName(), new ZipEntryRO(zipFileName, entry));
            }
        }
    }

    public ZipEntryRO[] getAllEntries() {
        return new ArrayList<ZipEntryRO>(entries.values()).toArray(new ZipEntryRO[0]);
    }

    public InputStream getInputStream(String assetPath) throws IOException {
        ZipEntryRO entry = entries.get(assetPath);
        if (entry == null) {
            return null;
        }
        ZipFile zip = zips.get(entry.mZipFileName);
        return zip.getInputStream(zip.getEntry(assetPath));
    }
}
