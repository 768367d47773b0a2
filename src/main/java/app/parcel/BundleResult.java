package app.parcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class BundleResult extends AbstractSafeParcelable {
  Bundle extras;

  DataHolder[] items;

  private int resultCode;

  public BundleResult() {}

  BundleResult(
      Bundle bundle,
      DataHolder[] dataHolders,
      int resultCode) {
    this.extras = bundle;
    this.items = dataHolders;
    this.resultCode = resultCode;
  }

  /**
   * Sequenz Parcelwerte in einer Zwischendatenkomponente beschreiben. Das Flags Argument kann
   * zusätzliche Instruktionen zur Verfügung stellen wie die Daten beschrieben werden.
   *
   * @param dest Parcel
   * @param flags capabilities
   */
  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    int headerStart = SafeParcelWriter.beginObjectHeader(dest);
    SafeParcelWriter.writeBundle(dest, 1, this.extras, false);
    SafeParcelWriter.writeTypedArray(dest, 2, this.items, flags, false);
    SafeParcelWriter.writeInt(dest, 3, this.resultCode);
    SafeParcelWriter.finishObjectHeader(dest, headerStart);
  }


  public static final Parcelable.Creator<BundleResult> CREATOR = new BundleResultCreator();
}
