/*
 * Decodes a ParcelResult from a safe-parcel stream by reading tagged fields until the object's end
 * position is reached. Each header's field id selects one of five values: status code (1), binder
 * (2), ConnectionResult (3) and two booleans (4 and 5). The decoded values go to the ParcelResult
 * constructor in a fixed order, so field ids here and that argument order must stay in step with
 * whatever writes these parcels.
 */
package app.parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import com.google.android.gms.common.ConnectionResult;

public final class ResultParcelCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    // The returned end offset marks where this object's fields stop within the parcel.
    int end = SafeParcelReader.validateObjectHeader(parcel);
    // Defaults hold when a field is missing: null for the ConnectionResult and binder, 0 for the
    // status code, false for both flags.
    ConnectionResult connectionResult = null;
    IBinder iBinder = null;
    int statusCode = 0;
    boolean haveResult = false;
    boolean hasIntentDupl = false;

    while(parcel.dataPosition() < end){
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header)){
        case 1:
          statusCode = SafeParcelReader.readInt(parcel, header);
          break;
        case 2:
          iBinder = SafeParcelReader.readIBinder(parcel, header);
          break;
        case 3:
          // The nested ConnectionResult is rebuilt through its own CREATOR from the bytes this
          // header covers.
          connectionResult = SafeParcelReader.createParcelable(parcel, header, ConnectionResult.CREATOR);
          break;
        case 4:
          haveResult = SafeParcelReader.readBoolean(parcel, header);
          break;
        case 5:
          hasIntentDupl = SafeParcelReader.readBoolean(parcel, header);
          break;
        default:
          // Unrecognized ids are skipped by size, so fields added by a newer writer do not break
          // decoding.
          SafeParcelReader.skipUnknownField(parcel, header);
      }
    }

    SafeParcelReader.ensureAtEnd(parcel, end);

    // Argument order is status code, binder, ConnectionResult, field 4, field 5, which differs
    // from a plain reading of the local declarations.
    return new ParcelResult(statusCode, iBinder, connectionResult, haveResult, hasIntentDupl);
  }

  @Override
  public final Object[] newArray(int size) {
    // Array factory required by Parcelable.Creator for unmarshalling arrays of this type.
    return new ParcelResult[size];
  }

}
