/*
 * Empty type with no state and no methods of its own.
 */
package app.request;

public class ToastRequest {
}
