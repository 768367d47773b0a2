package app.overlay;

import io.reactivex.rxjava3.core.Observable;
import app.request.ToastOptions;
import app.request.ToastRequest;

/**
 * A source of overlay style toast requests.
 *
 * <p>
 * The source emits requests that should be shown as overlay.
 * </p>
 */
public interface ToastSource {

    /**
     * Get the actual toasting options.
     *
     * @return The toasting options.
     */
    ToastOptions getOptions();

    /**
     * Get the observable of toastrequests from the source, that should be
     * shown as overlay.
     *
     * @return The toastrequest to be shown as overlay.
     */
    Observable<ToastRequest> getRequests();
}
