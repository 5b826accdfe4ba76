// Stand-in for the APK expansion zip library, which no registry serves: a small working
// replacement over java.util.zip with only the members this app calls.
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {
    /**
     * Opens the main expansion file where Google Play puts it, or returns null when it is not
     * there. Patch version 0 means no patch file, the only case this app uses.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        String packageName = ctx.getPackageName();
        File main = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName
                + "/main." + mainVersion + "." + packageName + ".obb");
        return main.exists() ? new ZipResourceFile(main.getPath()) : null;
    }
}
