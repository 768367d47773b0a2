/*
 * Robolectric tests of the preview channel on the TV home screen. TvProvider, registered under
 * TvContract.AUTHORITY, keeps inserted channel and program rows in lists and serves logo files
 * from the cache directory, so the tests can read what the app wrote. The first test declares the
 * device a TV and installs a tv_input binder that records every requestChannelBrowsable call. It
 * checks that TvActivity creates the channel and its logo, that BootTask finds the same channel
 * instead of adding another, and that a shown message becomes one program in it. The second test
 * runs BootTask without the TV feature and expects nothing written.
 */
package de.syronor.pushtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.ITvInputManager;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.syronor.pushtv.ui.TvActivity;
import push.Message2;
import pushoverstub.PushoverServer;

/** The "Attachments" channel on the TV home screen and the programs shown messages add to it. */
@RunWith(RobolectricTestRunner.class)
public class TvChannelTest {
    private final AppHost host = new AppHost(PushoverServer.start("user@example.com", "secret", null));
    /**
     * Id 7, with message "Hello" and title "Title", the two values the program row is checked
     * against.
     */
    private final Message2 message = new Message2(7, "Hello", "Title", "App", null, null, 0, false, null, null, null);

    /** The TV set's provider of channels, programs and logos, as far as the app uses it. */
    public static class TvProvider extends ContentProvider {
        /**
         * Rows kept in insert order; a row's id is its position plus one.
         */
        final List<ContentValues> channels = new ArrayList<>();
        final List<ContentValues> programs = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only the channel URI goes to channels; every other insert, such as a program, goes
            // to programs. The returned id is the list size after the add, so the first channel
            // gets 1.
            final List<ContentValues> rows = uri.equals(TvContract.Channels.CONTENT_URI) ? channels : programs;
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the URI and selection: every query returns all channels, with _id computed
            // as in insert so the ids match those handed out.
            final MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < channels.size(); i++) {
                final MatrixCursor.RowBuilder row = cursor.newRow();
                for (String column : projection) {
                    row.add(column.equals("_id") ? i + 1 : channels.get(i).get(column));
                }
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Maps the URI path to a cache file by turning each '/' into '-'; channel 1's logo
            // URI, with path /channel/1/logo, becomes -channel-1-logo, the file the first test
            // checks.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getPath().replace('/', '-')),
                    ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @After
    public void stop() {
        host.stop();
    }

    private TvProvider provider() {
        // With overlays allowed, BootTask hands a message to SpecialToast on and off TV.
        ShadowSettings.setCanDrawOverlays(true);
        // Creating the provider under this authority lets the app's ContentResolver calls for TV
        // URIs reach it.
        return Robolectric.buildContentProvider(TvProvider.class).create(TvContract.AUTHORITY).get();
    }

    @Test
    public void tvActivityAndBootTaskShareOneBrowsableChannelThatShownMessagesFill() {
        // Without this feature the app skips the channel work, as the second test shows.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEVISION, true);
        // The TV set's tv_input service, which records the channels asked to be browsable.
        final List<Uri> browsable = new ArrayList<>();
        // Every call on the proxy returns an empty list where the method returns a List, and null
        // otherwise, so only the browsable requests leave a trace.
        ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class,
                (ITvInputManager) Proxy.newProxyInstance(ITvInputManager.class.getClassLoader(),
                        new Class<?>[] {ITvInputManager.class}, (proxy, method, args) -> {
                            if (method.getName().equals("requestChannelBrowsable")) {
                                browsable.add((Uri) args[0]);
                            }
                            return method.getReturnType() == List.class ? Collections.emptyList() : null;
                        }));
        final TvProvider tv = provider();

        Robolectric.buildActivity(TvActivity.class).setup();
        assertEquals(1, tv.channels.size());
        final ContentValues channel = tv.channels.get(0);
        assertEquals("Attachments", channel.getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME));
        assertEquals(TvContract.Channels.TYPE_PREVIEW, channel.getAsString(TvContract.Channels.COLUMN_TYPE));
        // The logo was written through openFile to the mapped cache file.
        assertTrue(new File(host.app.getCacheDir(), "-channel-1-logo").length() > 0);
        assertEquals(Collections.singletonList(TvContract.buildChannelUri(1)), browsable);

        // TvActivity started BootTask, whose onCreate finds the channel again by its name.
        host.runServices();
        assertEquals(1, tv.channels.size());
        // No second channel is inserted, but the channel is requested browsable again, giving two
        // equal entries.
        assertEquals(Collections.nCopies(2, TvContract.buildChannelUri(1)), browsable);

        // Calls the running BootTask directly with one message, as a fetch would.
        host.service(BootTask.class).onMessages(Collections.singletonList(message));
        assertEquals(1, tv.programs.size());
        final ContentValues program = tv.programs.get(0);
        // The program points at channel 1, the id TvProvider gave the only channel.
        assertEquals(1L, (long) program.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID));
        assertEquals("Title", program.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE));
        assertEquals("Hello", program.getAsString(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION));
    }

    @Test
    public void offTelevisionBothReturnAfterLogging() {
        final TvProvider tv = provider();
        // The TV feature is not set here, so neither onCreate nor onMessages writes to the
        // provider.
        Robolectric.buildService(BootTask.class).create().get().onMessages(Collections.singletonList(message));
        assertTrue(tv.channels.isEmpty() && tv.programs.isEmpty());
        // One log line under HandleChannels for each of the two calls that returned early.
        assertEquals(2, ShadowLog.getLogsForTag("HandleChannels").size());
    }
}
