/*
 * Helpers that add LibraryVersion entries to the container's LibraryVersion set, the set
 * LibraryUserAgent formats. A fixed name and version is added as a ready value. The Context
 * variant defers the version to a factory that calls the extractor with the container's Context.
 */
package app.libraryinfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public class LibraryVersionComponents {
    public interface VersionExtractor<T> {
        String extractVersion(T t);
    }

    public static Component<?> ofLibraryVersion(String name, String version) {
        return Component.intoSet(LibraryVersion.create(name, version), LibraryVersion.class);
    }

    public static Component<?> ofLibraryVersionFromContext(
            String name, VersionExtractor<Context> extractor) {
        // Context must be declared as required here for container.get(Context.class) to resolve
        // it.
        return Component.intoSetBuilder(LibraryVersion.class)
                .add(Dependency.required(Context.class))
                .factory(container -> createLibraryVersion(name, extractor, container))
                .build();
    }

    private static LibraryVersion createLibraryVersion(
            String name, VersionExtractor<Context> extractor, ComponentContainer container) {
        return LibraryVersion.create(name, extractor.extractVersion(container.get(Context.class)));
    }
}
