/*
 * Test helpers that run ApiServer on a temporary copy of the files under stubs/server/data and
 * publish its URL in the ralroza.server system property, then read and drive a Robolectric view
 * tree. start() and stop() share the static server field, and stop() clears the property that
 * start() or pointAtStoppedServer() set. await() polls a condition while draining the main looper.
 * texts(), shows(), find() and click() walk a view tree depth first, and texts() remembers the
 * last root it was given so that a timeout message can list the screen.
 */
package server;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** Test side of the stand-in server: a copy of its data files, started on a free loopback port. */
public final class Fixture {
    /**
     * Null before start() and after stop().
     */
    public static ApiServer server;
    public static Path data;

    public static void start() throws Exception {
        // Each start() makes a new temporary directory and the server is given this copy, so
        // stubs/server/data itself is left as it is.
        data = Files.createTempDirectory("apidata");
        try (Stream<Path> files = Files.list(Paths.get("stubs", "server", "data"))) {
            // Copies only the folder's top-level entries, resolved against the working directory;
            // Files.copy fails if a name already exists and copies a subfolder without its
            // contents.
            for (Path f : (Iterable<Path>) files::iterator) Files.copy(f, data.resolve(f.getFileName()));
        }
        // Port 0 leaves the choice of port to the server; url() reports the address actually used.
        server = ApiServer.start(0, data);
        System.setProperty("ralroza.server", server.url());
    }

    public static void stop() {
        // Does nothing when no server is running, so it can run after a failed start().
        if (server != null) server.stop();
        server = null;
        System.clearProperty("ralroza.server");
    }

    /** Points the app at a loopback port where nothing listens. */
    public static void pointAtStoppedServer() throws Exception {
        // Starts a throwaway server only to learn a loopback URL, then stops it so that nothing
        // listens at that address.
        ApiServer s = ApiServer.start(0, Paths.get("stubs", "server", "data"));
        String url = s.url();
        s.stop();
        System.setProperty("ralroza.server", url);
    }

    public static void await(BooleanSupplier cond) throws Exception {
        // Wall-clock deadline of 15 s; with 20 ms sleeps that allows at most about 750 checks.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks queued on Robolectric's main looper first, so UI work posted from
            // other threads lands before the condition is checked.
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) return;
            Thread.sleep(20);
        }
        // texts(null) lists the root last given to texts() or shows(), or nothing if there was
        // none.
        throw new AssertionError("timed out waiting; screen shows: " + texts(null));
    }

    private static View lastRoot;

    public static List<String> texts(View root) {
        if (root != null) lastRoot = root;
        List<String> out = new ArrayList<>();
        if (lastRoot != null) collect(lastRoot, out);
        return out;
    }

    /** Texts of the views that are shown (GONE/INVISIBLE ones and their children are left out). */
    private static void collect(View v, List<String> out) {
        // A hidden view hides its whole subtree, unlike find() and click(), which ignore
        // visibility.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    public static boolean shows(View root, String part) {
        for (String s : texts(root)) if (s.contains(part)) return true;
        return false;
    }

    public static TextView find(View root, String part) {
        // Depth first, parent before children: the first TextView whose text contains part wins;
        // null if none does.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), part);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static TextView exact(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = exact(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Clicks the nearest clickable ancestor of the view showing exactly this text. */
    public static void click(View root, String text) {
        View v = exact(root, text);
        if (v == null) throw new AssertionError("no view shows " + text + " in " + texts(root));
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        // v is now the view itself or its nearest clickable ancestor; if none is clickable it is
        // the topmost View, which is clicked anyway.
        v.performClick();
        // Drains the main looper so that work posted by the click handler runs before the caller
        // checks the screen.
        ShadowLooper.idleMainLooper();
    }
}
