/*
 * Carries a status code, a binder, a ConnectionResult and two flags across a Parcel in
 * SafeParcelable form. writeToParcel gives them field ids 1 to 5, and CREATOR reads them back.
 */
package app.parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/** Ergebnis mit Statuscode, Binder, ConnectionResult und zwei Flags; gelesen von ResultParcelCreator. */
public final class ParcelResult extends AbstractSafeParcelable {
  final int statusCode;

  final IBinder iBinder;

  final ConnectionResult connectionResult;

  final boolean haveResult;

  final boolean hasIntentDupl;

  ParcelResult(
      int statusCode,
      IBinder iBinder,
      ConnectionResult connectionResult,
      boolean haveResult,
      boolean hasIntentDupl) {
    this.statusCode = statusCode;
    this.iBinder = iBinder;
    this.connectionResult = connectionResult;
    this.haveResult = haveResult;
    this.hasIntentDupl = hasIntentDupl;
  }

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    // The header records the object's length, which finishObjectHeader fills in. Every field must
    // therefore be written between these two calls.
    int headerStart = SafeParcelWriter.beginObjectHeader(dest);
    SafeParcelWriter.writeInt(dest, 1, this.statusCode);
    // The false flags mean a null binder or null ConnectionResult is left out instead of being
    // written as an explicit null.
    SafeParcelWriter.writeIBinder(dest, 2, this.iBinder, false);
    SafeParcelWriter.writeParcelable(dest, 3, this.connectionResult, flags, false);
    SafeParcelWriter.writeBoolean(dest, 4, this.haveResult);
    SafeParcelWriter.writeBoolean(dest, 5, this.hasIntentDupl);
    SafeParcelWriter.finishObjectHeader(dest, headerStart);
  }

  public static final Parcelable.Creator<ParcelResult> CREATOR = new ResultParcelCreator();
}
