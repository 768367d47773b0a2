/*
 * Rebuilds a BundleResult from a safe-parcel stream, reading field ids 1 to 3 in the same
 * numbering that BundleResult.writeToParcel uses for the bundle, the DataHolder array and the
 * result code.
 */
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
    // validateObjectHeader reads the object header and returns the absolute position where this
    // object's data ends, which bounds the loop below.
    int end = SafeParcelReader.validateObjectHeader(parcel);
    // Any field absent from the parcel keeps its default, so a writer that sent only field 3
    // yields null extras and null items.
    Bundle extras = null;
    DataHolder[] items = null;
    int resultCode = 0;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header)) {
        case 1:
          extras = SafeParcelReader.createBundle(parcel, header);
          break;
        case 2:
          items = SafeParcelReader.createTypedArray(parcel, header, DataHolder.CREATOR);
          break;
        case 3:
          resultCode = SafeParcelReader.readInt(parcel, header);
          break;
        default:
          // Ids other than 1 to 3 are skipped by their encoded size, so the read position stays
          // aligned for the next header.
          SafeParcelReader.skipUnknownField(parcel, header);
      }
    }
    // Checks that reading stopped exactly at the end returned by validateObjectHeader before the
    // result is built.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new BundleResult(extras, items, resultCode);
  }

  @Override
  public final Object[] newArray(int size) {
    return new BundleResult[size];
  }
}
