/*
 * Empty type: it declares no fields, constructors or methods.
 */
package app.request;

public class ToastOptions {
}
