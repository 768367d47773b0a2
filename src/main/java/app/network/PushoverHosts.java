package app.network;

/**
 * The setting that points the Pushover hosts elsewhere, such as at the server stand-in in
 * stubs/pushover-server: the system properties pushover.api.url (for https://api.pushover.net)
 * and pushover.client.url (for wss://client.pushover.net). Unset means the real hosts.
 */
public final class PushoverHosts {

    private PushoverHosts() {
    }

    public static String resolve(String url) {
        return replace(replace(url, "https://api.pushover.net", "pushover.api.url"),
                "wss://client.pushover.net", "pushover.client.url");
    }

    private static String replace(String url, String host, String property) {
        final String target = System.getProperty(property);
        if (target == null || url == null || !url.startsWith(host)) {
            return url;
        }
        return target + url.substring(host.length());
    }
}
