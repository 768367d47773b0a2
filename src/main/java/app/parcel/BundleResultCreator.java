package app.parcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import com.google.android.gms.common.data.DataHolder;

public final class BundleResultCreator implements Parcelable.Creator {
  public BundleResultCreator() {
  }

  @Override
  public final Object createFromParcel(Parcel parcel) {
    int validate = SafeParcelReader.validateObjectHeader(parcel);
    Bundle extras = null;
    DataHolder[] items = null;
    int resultCode = 0;
    while (parcel.dataPosition() < validate) {
      int parcelId = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(parcelId)) {
        case 1:
          extras = SafeParcelReader.createBundle(parcel, parcelId);
          break;
        case 2:
          items = SafeParcelReader.createTypedArray(parcel, parcelId, DataHolder.CREATOR);
          break;
        case 3:
          resultCode = SafeParcelReader.readInt(parcel, parcelId);
          break;
        default:
          SafeParcelReader.skipUnknownField(parcel, parcelId);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, validate);
    return new BundleResult(extras, items, resultCode);
  }

  @Override
  public final Object[] newArray(int size) {
    return new BundleResult[size];
  }
}
