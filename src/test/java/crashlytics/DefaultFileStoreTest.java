/*
 * Checks that DefaultFileStore creates its directory lazily. The folder named by getDirectoryPath
 * is absent at first, the first getDirectory call creates it, and a second call returns the same
 * existing folder.
 */
package crashlytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DefaultFileStoreTest {
    @Test
    public void createsFolderOnFirstUse() {
        final DefaultFileStore store = new DefaultFileStore(RuntimeEnvironment.getApplication());
        final File folder = new File(store.getDirectoryPath());
        assertFalse(folder.exists());
        assertEquals(folder, store.getDirectory());
        assertTrue(folder.isDirectory());
        assertEquals(folder, store.getDirectory());
    }
}
