package app.parcel;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;

/** Statische Methoden um XXException Objekte zu erstellen */
public class StatusExceptions {

  /**
   * Konvertiert einen non-success {@code Status} in die passende {@link ApiException}.
   *
   * @param status Status Objekt
   */
  public static ApiException toApiException(Status status) {
    if (status.hasResolution()) {
      return new ResolvableApiException(status);
    } else {
      return new ApiException(status);
    }
  }
}
