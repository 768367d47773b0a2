package app.parcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import d2.d_2;
import g2.a_2;
import g2.b_2;

public final class BundleResult extends a_2 {
  Bundle extras;

  d_2[] items;

  private int resultCode;

  public BundleResult() {}

  BundleResult(
      Bundle bundle,
      d_2[] dataHolders,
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
    int result = b_2.a(dest);
    b_2.e(dest, 1, this.extras, false);
    b_2.o(dest, 2, this.items, flags, false);
    b_2.i(dest, 3, this.resultCode);
    b_2.b(dest, result);
  }


  public static final Parcelable.Creator<BundleResult> CREATOR = new BundleResultCreator();
}
