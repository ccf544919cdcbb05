// Stand-in for the APK Expansion zip library's APKExpansionSupport (served by no registry): looks for the main and patch OBB files
// in the app's OBB folder on the file system; answers null when neither is there. Never downloads.
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public final class APKExpansionSupport {
    private APKExpansionSupport() {
    }

    public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion) throws IOException {
        String packageName = context.getPackageName();
        // Storage state is not checked here; the library searches only when external storage is
        // mounted.
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        ZipResourceFile result = null;
        int[] versions = {mainVersion, patchVersion};
        String[] kinds = {"main.", "patch."};
        for (int i = 0; i < 2; i++) {
            File file = new File(dir, kinds[i] + versions[i] + "." + packageName + ".obb");
            if (versions[i] > 0 && file.isFile()) {
                if (result == null) {
                    result = new ZipResourceFile(file.getPath());
                } else {
                    result.addPatchFile(file.getPath());
                }
            }
        }
        return result;
    }
}
