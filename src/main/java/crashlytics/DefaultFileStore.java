/*
 * Provides a fixed hidden subdirectory of the app's internal files directory. getDirectory creates
 * it on demand and returns null if that fails. getDirectoryPath returns the same path without
 * touching the filesystem.
 */
package crashlytics;

import logging.CrashlyticsLogger;

import android.content.Context;

import java.io.File;

public class DefaultFileStore implements FileStore {

    private final Context context;

    public DefaultFileStore(Context context) {
        this.context = context;
    }

    @Override
    public File getDirectory() {
        return this.ensureDirectory(new File(this.context.getFilesDir(), ".com.google.firebase.crashlytics"));
    }

    @Override
    public String getDirectoryPath() {
        return new File(this.context.getFilesDir(), ".com.google.firebase.crashlytics").getPath();
    }

    /**
     * Returns null both for a null argument and when mkdirs fails. An existing path is returned as
     * is, without checking that it is a directory.
     */
    File ensureDirectory(File file) {
        if (file != null) {
            if (!file.exists() && !file.mkdirs()) {
                CrashlyticsLogger.getInstance().log("Couldn't create file");
                return null;
            } else {
                return file;
            }
        } else {
            CrashlyticsLogger.getInstance().log("Null File");
            return null;
        }
    }
}
