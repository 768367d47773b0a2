/*
 * Produces a user-agent string that lists library versions as name/version tokens. The set
 * supplied by the component container is formatted once, at construction. The LibraryRegistry
 * singleton is read on every getUserAgent call and its entries are appended, so versions
 * registered later still appear.
 */
package app.libraryinfo;

import java.util.Iterator;
import java.util.Set;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

/**
 * Builds a user agent from the registered library versions.
 */
public class LibraryUserAgent implements UserAgentSource {

    private final String libraryVersions;

    private final LibraryRegistry registry;

    LibraryUserAgent(Set<LibraryVersion> versions, LibraryRegistry registry) {
        this.libraryVersions = formatVersions(versions);
        this.registry = registry;
    }

    /**
     * Creates the component that provides this class as {@link UserAgentSource}.
     */
    public static Component<UserAgentSource> getComponent() {
        // Declares the set of all LibraryVersion components as a dependency, so the factory can
        // receive that set from the container.
        return Component
                .builder(UserAgentSource.class)
                .add(Dependency.setOf(LibraryVersion.class))
                .factory(LibraryUserAgent::createComponent)
                .build();
    }

    private static UserAgentSource createComponent(ComponentContainer container) {
        return new LibraryUserAgent(container.setOf(LibraryVersion.class), LibraryRegistry.getInstance());
    }

    /**
     * Joins the versions as "name/version", separated by spaces.
     */
    private static String formatVersions(Set<LibraryVersion> versions) {
        StringBuilder builder = new StringBuilder();
        Iterator<LibraryVersion> iterator = versions.iterator();
        while (iterator.hasNext()) {
            LibraryVersion libraryVersion = iterator.next();
            builder
                    .append(libraryVersion.getLibraryName())
                    .append('/')
                    .append(libraryVersion.getVersion());
            // Spaces go only between tokens: one entry gives "a/1", two give "a/1 b/2", and an
            // empty set gives an empty string.
            if (iterator.hasNext()) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }

    @Override
    public String getUserAgent() {
        // Returning early avoids a trailing space when the registry has nothing to add.
        if (registry.getRegisteredVersions().isEmpty()) {
            return libraryVersions;
        }
        return libraryVersions + " " + formatVersions(registry.getRegisteredVersions());
    }
}
