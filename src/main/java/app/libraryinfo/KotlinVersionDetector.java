/*
 * Returns the Kotlin runtime version string, or null when the Kotlin standard library is not on
 * the classpath.
 */
package app.libraryinfo;

import kotlin.KotlinVersion;

public final class KotlinVersionDetector {
    public static String detectKotlinVersion() {
        try {
            return KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError err) {
            return null;
        }
    }
}
