/*
 * Round-trips the app's parcelable Play services result types through Android parcels and checks
 * how a Status maps to an exception. The written helper serializes a value and rewinds the parcel
 * so that a CREATOR can read it from the start. The tests then compare the fields or the
 * re-marshalled bytes.
 */
package app.parcel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {
    /**
     * Flags 0 asks for no special write behaviour; without setDataPosition(0) the reader would
     * start after the written data.
     */
    private static Parcel written(Parcelable value) {
        final Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void bundleResultSurvivesRoundTrip() {
        final Bundle extras = new Bundle();
        extras.putString("k", "v");
        // No DataHolder items: the JVM's verifier rejects basement's DataHolder class.
        final Parcel parcel = written(new BundleResult(extras, null, 3));
        final BundleResult read = BundleResult.CREATOR.createFromParcel(parcel);
        assertEquals("v", read.extras.getString("k"));
        // Written again, it gives the same bytes, so the private result code came through too.
        assertArrayEquals(parcel.marshall(), written(read).marshall());
    }

    @Test
    public void resultParcelCreatorReadsParcelResult() {
        final Binder binder = new Binder();
        // Status 8, a binder, connection error 6 and the booleans true and false are distinct
        // values, so a field read back into the wrong slot would show.
        final ParcelResult read = ParcelResult.CREATOR.createFromParcel(
                written(new ParcelResult(8, binder, new ConnectionResult(6), true, false)));
        assertEquals(8, read.statusCode);
        // The test expects the very same Binder object back, not an equal one.
        assertSame(binder, read.iBinder);
        assertEquals(6, read.connectionResult.getErrorCode());
        assertTrue(read.haveResult);
        assertFalse(read.hasIntentDupl);
    }

    @Test
    public void statusWithResolutionGivesResolvableException() {
        // A real PendingIntent serves as the resolution: a status carrying one must map to the
        // resolvable subtype, while status 8 with none maps to a plain ApiException that keeps
        // code 8.
        final PendingIntent resolution = PendingIntent.getActivity(
                RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(StatusExceptions.toApiException(new Status(6, "x", resolution)) instanceof ResolvableApiException);
        final ApiException plain = StatusExceptions.toApiException(new Status(8));
        assertFalse(plain instanceof ResolvableApiException);
        assertEquals(8, plain.getStatusCode());
    }
}
