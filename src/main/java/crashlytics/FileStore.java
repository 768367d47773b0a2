/*
 * Lets callers get the storage directory either as a File or as a path string.
 */
package crashlytics;

import java.io.File;

public interface FileStore {
    File getDirectory();

    String getDirectoryPath();
}
