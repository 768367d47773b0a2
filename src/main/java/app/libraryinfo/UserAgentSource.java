package app.libraryinfo;

/**
 * Supplies the user agent string.
 */
public interface UserAgentSource {
    String getUserAgent();
}
