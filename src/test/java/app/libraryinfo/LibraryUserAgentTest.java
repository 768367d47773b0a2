/*
 * Checks that the user-agent component built by LibraryUserAgent joins the registered library
 * versions into one string. A Firebase ComponentRuntime is built from the agent component, the
 * Android context and two version components, one fixed and one computed from the context, and the
 * string it gives must hold both name/version pairs.
 */
package app.libraryinfo;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class LibraryUserAgentTest {
    @Test
    public void userAgentJoinsContributedVersions() {
        final Context context = RuntimeEnvironment.getApplication();
        // The Runnable::run executor runs any component work on the calling thread.
        final ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                LibraryUserAgent.getComponent(), Component.of(context, Context.class),
                LibraryVersionComponents.ofLibraryVersion("a", "1"),
                LibraryVersionComponents.ofLibraryVersionFromContext("b", c -> "2"));
        final String agent = runtime.get(UserAgentSource.class).getUserAgent();
        // Firebase's set has no fixed order: compare the entries, and the length for the spaces.
        assertEquals(new HashSet<>(Arrays.asList("a/1", "b/2")), new HashSet<>(Arrays.asList(agent.split(" "))));
        // Matching the length of "a/1 b/2" rules out extra separators; "a/1  b/2", for example, is
        // one character longer.
        assertEquals("a/1 b/2".length(), agent.length());
    }
}
