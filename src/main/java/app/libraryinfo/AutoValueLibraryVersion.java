/*
 * Immutable name and version pair that rejects null for either field when it is constructed.
 * equals accepts any LibraryVersion, not only this class, and compares both getters, so it stays
 * consistent with other implementations.
 */
package app.libraryinfo;

import java.util.Objects;

final class AutoValueLibraryVersion extends LibraryVersion {
    private final String libraryName;

    private final String version;

    AutoValueLibraryVersion(String libraryName, String version) {
        Objects.requireNonNull(libraryName, "Null libraryName");
        this.libraryName = libraryName;
        Objects.requireNonNull(version, "Null version");
        this.version = version;
    }

    @Override
    public String getLibraryName() {
        return libraryName;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof LibraryVersion) {
            LibraryVersion other = (LibraryVersion) obj;
            return libraryName.equals(other.getLibraryName()) && version.equals(other.getVersion());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Combines both field hashes so equal pairs hash alike; swapping name and version usually
        // gives a different hash because only the name's hash is multiplied.
        return (libraryName.hashCode() ^ 1000003) * 1000003 ^ version.hashCode();
    }

    @Override
    public String toString() {
        return "LibraryVersion{libraryName=" + libraryName + ", version=" + version + "}";
    }
}
