/*
 * Writes raw bytes to files in the public Downloads directory for diagnostics. IS_ENABLED is a
 * compile-time false, so saveBinary returns at once and nothing is written unless that constant
 * changes.
 */
package com.valrelio.sync.utils.diagnostics;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileSaver {

    private static final String LOG_CAT = FileSaver.class.getSimpleName();
    private static final boolean IS_ENABLED = false;
    /**
     * Resolved once when the class loads; it stays null if the lookup throws, after a warning is
     * logged.
     */
    private static final File sFilePath = getFilesDirectory();

    private static File getFilesDirectory() {
        try {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        } catch (Exception e) {
            Log.w(LOG_CAT, "Error during getting diagnostic location", e);
        }
        return null;
    }

    public static void saveBinary(byte[] content, String filename) {
        if (!IS_ENABLED) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(new File(sFilePath, filename))) {
            out.write(content);
        } catch (IOException e) {
            Log.w(LOG_CAT, "Error during saving " + filename, e);
        }
    }
}
