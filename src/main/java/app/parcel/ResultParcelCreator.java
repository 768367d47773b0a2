package app.parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import com.google.android.gms.common.ConnectionResult;

public final class ResultParcelCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int validate = SafeParcelReader.validateObjectHeader(parcel);
    ConnectionResult intentParm = null;
    IBinder iBinder = null;
    int statusCode = 0;
    boolean haveResult = false;
    boolean hasIntentDupl = false;

    while(parcel.dataPosition() < validate){
      int parcelId = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(parcelId)){
        case 1:
          statusCode = SafeParcelReader.readInt(parcel, parcelId);
          break;
        case 2:
          iBinder = SafeParcelReader.readIBinder(parcel, parcelId);
          break;
        case 3:
          intentParm = SafeParcelReader.createParcelable(parcel, parcelId, ConnectionResult.CREATOR);
          break;
        case 4:
          haveResult = SafeParcelReader.readBoolean(parcel, parcelId);
          break;
        case 5:
          hasIntentDupl = SafeParcelReader.readBoolean(parcel, parcelId);
          break;
        default:
          SafeParcelReader.skipUnknownField(parcel, parcelId);
      }
    }

    SafeParcelReader.ensureAtEnd(parcel, validate);

    return new ParcelResult(statusCode, iBinder, intentParm, haveResult, hasIntentDupl);
  }

  @Override
  public final Object[] newArray(int size) {
    return new ParcelResult[size];
  }

}
