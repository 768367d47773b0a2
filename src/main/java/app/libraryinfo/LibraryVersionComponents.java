package app.libraryinfo;

import android.content.Context;

import components.ComponentDefinition;
import components.DependencyContainer;
import components.DependencySpec;

/**
 * Needed because createLibraryVersion takes a raw VersionExtractor.
 */
@SuppressWarnings("rawtypes")
public class LibraryVersionComponents {
    public interface VersionExtractor<T> {
        String extractVersion(T t);
    }

    public static ComponentDefinition<?> ofLibraryVersion(String name, String version) {
        // The version is known up front and is contributed as a ready value to the LibraryVersion
        // set.
        return ComponentDefinition.ofValue(LibraryVersion.create(name, version), LibraryVersion.class);
    }

    public static ComponentDefinition<?> ofLibraryVersionFromContext(
            String name, VersionExtractor<Context> extractor) {
        // The version is resolved only when the container builds it, so this component requires a
        // Context in the container.
        return ComponentDefinition.contributionBuilder(LibraryVersion.class)
                .addDependency(DependencySpec.required(Context.class))
                .factory(container -> createLibraryVersion(name, extractor, container))
                .build();
    }

    private static LibraryVersion createLibraryVersion(
            String name, VersionExtractor extractor, DependencyContainer container) {
        return LibraryVersion.create(name, extractor.extractVersion(container.get(Context.class)));
    }
}
