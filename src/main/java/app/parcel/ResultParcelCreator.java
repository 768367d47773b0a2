package app.parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import d2.b_2;

public final class ResultParcelCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int validate = SafeParcelReader.t(parcel);
    b_2 intentParm = null;
    IBinder iBinder = null;
    int statusCode = 0;
    boolean haveResult = false;
    boolean hasIntentDupl = false;

    while(parcel.dataPosition() < validate){
      int parcelId = SafeParcelReader.m(parcel);
      switch (SafeParcelReader.h(parcelId)){
        case 1:
          statusCode = SafeParcelReader.o(parcel, parcelId);
          break;
        case 2:
          iBinder = SafeParcelReader.n(parcel, parcelId);
          break;
        case 3:
          intentParm = SafeParcelReader.b(parcel, parcelId, b_2.CREATOR);
          break;
        case 4:
          haveResult = SafeParcelReader.i(parcel, parcelId);
          break;
        case 5:
          hasIntentDupl = SafeParcelReader.i(parcel, parcelId);
          break;
        default:
          SafeParcelReader.s(parcel, parcelId);
      }
    }

    SafeParcelReader.g(parcel, validate);

    return new ParcelResult(statusCode, iBinder, intentParm, haveResult, hasIntentDupl);
  }

  @Override
  public final Object[] newArray(int size) {
    return new ParcelResult[size];
  }

}
