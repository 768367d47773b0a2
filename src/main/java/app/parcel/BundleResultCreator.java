package app.parcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import d2.d_2;

public final class BundleResultCreator implements Parcelable.Creator {
  public BundleResultCreator() {
  }

  @Override
  public final Object createFromParcel(Parcel parcel) {
    int validate = SafeParcelReader.t(parcel);
    Bundle extras = null;
    d_2[] items = null;
    int resultCode = 0;
    while (parcel.dataPosition() < validate) {
      int parcelId = SafeParcelReader.m(parcel);
      switch (SafeParcelReader.h(parcelId)) {
        case 1:
          extras = SafeParcelReader.a(parcel, parcelId);
          break;
        case 2:
          items = SafeParcelReader.e(parcel, parcelId, d_2.CREATOR);
          break;
        case 3:
          resultCode = SafeParcelReader.o(parcel, parcelId);
          break;
        default:
          SafeParcelReader.s(parcel, parcelId);
      }
    }
    SafeParcelReader.g(parcel, validate);
    return new BundleResult(extras, items, resultCode);
  }

  @Override
  public final Object[] newArray(int size) {
    return new BundleResult[size];
  }
}
