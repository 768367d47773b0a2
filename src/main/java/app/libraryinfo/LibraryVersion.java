/*
 * Abstract pair of a library name and a version; create returns an AutoValueLibraryVersion holding
 * both strings.
 */
package app.libraryinfo;

/**
 * A library name with its version.
 */
public abstract class LibraryVersion {
    public abstract String getLibraryName();

    public abstract String getVersion();

    public static LibraryVersion create(String name, String version) {
        return new AutoValueLibraryVersion(name, version);
    }
}
