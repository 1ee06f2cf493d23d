/*
 * Drives MainActivity under Robolectric against a local HttpServer, whose answers each test sets
 * per path, then checks the list rows, toasts, dialogs and saved preferences. start() builds the
 * activity and finds its views by position. serve() starts the server and records every query it
 * receives. load() types a base and a sub, clicks load and waits in awaitLoad until the load
 * button is enabled again. The tests cover loading posts, opening one post, both kinds of failure,
 * picking, adding and removing instances, what a later start restores, and an https load that only
 * succeeds once the test keystore is also the trust store.
 */
package com.valrovo.retroddit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The base that a fresh start shows, and the first entry the instance dialog is expected to
     * list.
     */
    private static final String DEFAULT_BASE = "https://bridge-server.example";
    /**
     * PKCS12 file holding the server's key and certificate; the https test also uses it as the
     * client trust store.
     */
    private static final String TEST_KEYSTORE = "src/test/resources/test-tls.p12";

    /**
     * Status code and body per request path, set through answer() before a request and read on the
     * server's handler thread.
     */
    private final Map<String, Integer> codes = new HashMap<>();
    private final Map<String, String> bodies = new HashMap<>();
    /**
     * Path plus raw query of each request in arrival order; it is appended on the server thread
     * and read on the test thread, so both sides lock it.
     */
    private final List<String> queries = new ArrayList<>();
    /**
     * Kept so stopServer() can stop it after each test; a test may also stop it early to make the
     * next load fail to connect.
     */
    private HttpServer server;

    private MainActivity activity;
    private EditText serverInput;
    private Button menuDots;
    private EditText subredditInput;
    private Button loadButton;
    private ListView postsList;

    @Before
    public void startActivity() {
        start();
    }

    @After
    public void stopServer() {
        // Stays null when a test never served; stop(0) closes at once without waiting for open
        // exchanges.
        if (server != null) server.stop(0);
    }

    /** Starts the launcher activity and finds its views in its content view. */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Views are found by child index: the content root's first child is a row with the server
        // input and the menu button, followed by the sub input, the load button and the posts
        // list. Reordering the layout breaks these casts.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup topRow = (ViewGroup) root.getChildAt(0);
        serverInput = (EditText) topRow.getChildAt(0);
        menuDots = (Button) topRow.getChildAt(1);
        subredditInput = (EditText) root.getChildAt(1);
        loadButton = (Button) root.getChildAt(2);
        postsList = (ListView) root.getChildAt(3);
    }

    /** Serves the answers put in codes and bodies by path on 127.0.0.1 and returns its base URL. */
    private String serve(HttpServer s) {
        s.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                String path = ex.getRequestURI().getPath();
                synchronized (queries) {
                    // getRawQuery keeps the encoding as sent, so assertions compare it exactly,
                    // e.g. name=my+sub.
                    queries.add(path + "?" + ex.getRequestURI().getRawQuery());
                }
                byte[] out = bodies.get(path).getBytes("UTF-8");
                // The exact byte count is sent as the length, so the client reads a fixed-length
                // body.
                ex.sendResponseHeaders(codes.get(path), out.length);
                OutputStream os = ex.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        s.start();
        server = s;
        // The socket was bound to port 0, so the system picked a free port, which is read back
        // here to build the base URL.
        String scheme = s instanceof HttpsServer ? "https" : "http";
        return scheme + "://127.0.0.1:" + s.getAddress().getPort();
    }

    private String serve() throws Exception {
        return serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    private void answer(String path, int code, String body) {
        codes.put(path, code);
        bodies.put(path, body);
    }

    private String lastQuery() {
        synchronized (queries) {
            // Throws if no request has arrived yet.
            return queries.get(queries.size() - 1);
        }
    }

    /** Lets the worker thread finish, running what it posts to the main looper. */
    private void awaitLoad() throws InterruptedException {
        // Polls every 20 ms, idling the main looper so that posted UI updates run, until the load
        // button is enabled again or 20 seconds pass. The final assert fails the test on a
        // timeout.
        long end = System.currentTimeMillis() + 20000;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!loadButton.isEnabled() && System.currentTimeMillis() < end);
        assertTrue(loadButton.isEnabled());
    }

    private void load(String base, String sub) throws InterruptedException {
        serverInput.setText(base);
        subredditInput.setText(sub);
        loadButton.performClick();
        awaitLoad();
    }

    private List<String> rows() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < postsList.getAdapter().getCount(); i++) {
            // Each adapter item is read as the row's display string.
            out.add((String) postsList.getAdapter().getItem(i));
        }
        return out;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<CharSequence> dialogItems() {
        return Arrays.asList(shadowOf(dialog()).getItems());
    }

    private static SharedPreferences prefs() {
        // Must use the same preferences name as the activity, or these checks would read an empty
        // file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("retroddit_prefs", Context.MODE_PRIVATE);
    }

    /** Dialog buttons hand the click to the main looper. */
    private static void clickButton(int which) {
        dialog().getButton(which).performClick();
        // The click is queued on the main looper, so idling it runs the button's handler before
        // the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void addInstance(String typed) {
        menuDots.performClick();
        // The positive button of the instance dialog opens a second dialog with a text field,
        // which is filled and then confirmed.
        clickButton(AlertDialog.BUTTON_POSITIVE);
        ((EditText) shadowOf(dialog()).getView()).setText(typed);
        clickButton(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void startShowsTheStartScreen() {
        assertEquals(DEFAULT_BASE, serverInput.getText().toString());
        assertEquals("androidafterlife", subredditInput.getText().toString());
        assertEquals("Load Subreddit", loadButton.getText().toString());
        assertEquals("⋮", menuDots.getText().toString());
        assertTrue(loadButton.isShown() && menuDots.isShown());
        assertEquals(0, postsList.getAdapter().getCount());
        // Menu item id 1 opens the same instance dialog as the dots button, as the instances test
        // relies on.
        assertEquals("Instances", shadowOf(activity).getOptionsMenu().findItem(1).getTitle().toString());
    }

    @Test
    public void loadListsPostsAndStoresTheNormalizedBase() throws Exception {
        String base = serve();
        answer("/api/sub", 200, "{\"source\": \"stub\", \"posts\": ["
                + "{\"id\": \"a1\", \"title\": \"Hello\", \"author\": \"name\", \"score\": 42,"
                + " \"commentsCount\": 7, \"numComments\": 3},"
                + "{\"id\": \"b2\", \"title\": \"Two\", \"author\": \"bob\", \"score\": 1, \"numComments\": 2}]}");

        // The trailing slashes are expected to be stripped before the base is used and saved, and
        // the space in the sub to arrive as a plus.
        load(base + "//", "my sub");
        // The first post has both counts and its row shows commentsCount 7; the second has only
        // numComments, so its row shows 2.
        assertEquals(Arrays.asList("Hello\n[42 pts | u/name | 7 comm]", "Two\n[1 pts | u/bob | 2 comm]"), rows());
        assertEquals("Loaded 2 (stub)", toast());
        assertEquals("/api/sub?name=my+sub&limit=25", lastQuery());
        assertEquals(base, serverInput.getText().toString());
        assertEquals(base, prefs().getString("server_base_url", null));
        // The stored list is JSON with escaped slashes, so the base is searched for with each /
        // written as \/.
        assertTrue(prefs().getString("instances_json", "").contains(base.replace("/", "\\/")));

        // A blank sub falls back to the default name in the query.
        load(base, "  ");
        assertEquals("/api/sub?name=androidafterlife&limit=25", lastQuery());
    }

    @Test
    public void loadFailureShowsTheErrorAndEnablesLoadAgain() throws Exception {
        String base = serve();
        answer("/api/sub", 500, "bridge down");
        load(base, "x");
        // The error body served with the 500 reaches the toast after the status.
        assertEquals("Subreddit error: Exception: HTTP 500: bridge down", toast());

        // With the server stopped, the same load fails to connect and the toast names the
        // exception first.
        server.stop(0);
        load(base, "x");
        assertTrue(toast(), toast().startsWith("Subreddit error: ConnectException"));
    }

    @Test
    public void openPostShowsItsDetailsAndAtMost25Comments() throws Exception {
        String base = serve();
        answer("/api/sub", 200, "{\"posts\": [{\"id\": \"a1\", \"title\": \"Hello\", \"subreddit\": \"Pics\","
                + " \"permalink\": \"/r/Pics/a1/\"}, {\"id\": \"b2\", \"title\": \"Quiet\"}]}");
        load(base, "pics");

        StringBuilder comments = new StringBuilder();
        // Thirty comments, c0 to c29, each with a score equal to its index; only c0 to c24 may
        // appear.
        for (int i = 0; i < 30; i++) {
            comments.append(i > 0 ? "," : "").append("{\"author\": \"c" + i + "\", \"score\": " + i + ", \"body\": \"text" + i + "\"}");
        }
        answer("/api/post", 200, "{\"post\": {\"title\": \"Hello there\", \"author\": \"op\", \"score\": 9,"
                + " \"selftext\": \"Body text\", \"url\": \"http://link.example\"}, \"comments\": [" + comments + "]}");
        postsList.performItemClick(null, 0, 0);
        awaitLoad();
        // The post's own subreddit and permalink from the list are sent, with the permalink
        // percent-encoded.
        assertEquals("/api/post?sub=Pics&id=a1&permalink=%2Fr%2FPics%2Fa1%2F", lastQuery());
        assertEquals("Hello there", shadowOf(dialog()).getTitle().toString());
        String message = shadowOf(dialog()).getMessage().toString();
        assertTrue(message, message.startsWith("Author: u/op | Score: 9\nURL: http://link.example\n\nBody text\n\n--- Comments ---\n"));
        assertTrue(message.contains("\n• u/c0 (0):\ntext0\n") && message.contains("\n• u/c24 (24):\ntext24\n"));
        assertFalse(message.contains("u/c25"));

        answer("/api/post", 200, "{\"post\": {\"title\": \"Quiet\"}, \"comments\": []}");
        postsList.performItemClick(null, 1, 1);
        awaitLoad();
        // Without a subreddit field the typed sub is sent, and a missing permalink is sent empty.
        assertEquals("/api/post?sub=pics&id=b2&permalink=", lastQuery());
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("--- Comments ---\n(No comments)\n"));
    }

    @Test
    public void openPostFailureShowsTheError() throws Exception {
        String base = serve();
        answer("/api/sub", 200, "{\"posts\": [{\"id\": \"gone\", \"title\": \"Gone\"}]}");
        load(base, "x");
        answer("/api/post", 404, "{\"error\": \"no post\"}");
        postsList.performItemClick(null, 0, 0);
        awaitLoad();
        // Unlike the list error, this expected text has no exception name before the status.
        assertEquals("Post error: HTTP 404: {\"error\": \"no post\"}", toast());
    }

    @Test
    public void instancesArePickedAddedAndRemoved() {
        serverInput.setText("http://a.example/");
        menuDots.performClick();
        // The typed base appears without its trailing slash even though it was never saved.
        assertEquals(Arrays.asList(DEFAULT_BASE, "http://a.example"), dialogItems());
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(DEFAULT_BASE, serverInput.getText().toString());
        assertEquals(DEFAULT_BASE, prefs().getString("server_base_url", null));
        assertEquals("Selected: " + DEFAULT_BASE, toast());

        shadowOf(activity).clickMenuItem(1);
        assertEquals(Arrays.asList(DEFAULT_BASE, "http://a.example"), dialogItems());
        // Adding a base with trailing slashes saves and selects the trimmed base.
        addInstance("http://b.example//");
        assertEquals("http://b.example", serverInput.getText().toString());
        assertEquals("http://b.example", prefs().getString("server_base_url", null));
        assertEquals("Saved: http://b.example", toast());
        // Blank text adds nothing, so the input and the last toast stay as they were.
        addInstance("  ");
        assertEquals("http://b.example", serverInput.getText().toString());
        assertEquals("Saved: http://b.example", toast());

        menuDots.performClick();
        assertEquals(Arrays.asList(DEFAULT_BASE, "http://a.example", "http://b.example"), dialogItems());
        // The neutral button removes the selected instance, and the input moves to the first
        // remaining one; the third removal is refused because only one instance is left.
        clickButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(DEFAULT_BASE, serverInput.getText().toString());
        assertEquals("Removed: http://b.example", toast());
        menuDots.performClick();
        clickButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("http://a.example", prefs().getString("server_base_url", null));
        menuDots.performClick();
        clickButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Keep at least 1 instance", toast());
        assertEquals("http://a.example", serverInput.getText().toString());
        menuDots.performClick();
        assertEquals(Arrays.asList("http://a.example"), dialogItems());
    }

    @Test
    public void nextStartRemembersInstancesAndIgnoresMalformedOnes() {
        addInstance("http://b.example");
        // Preferences persist within a test, so the rebuilt activity restores the added instance
        // as the selected one.
        start();
        assertEquals("http://b.example", serverInput.getText().toString());
        menuDots.performClick();
        assertEquals(Arrays.asList(DEFAULT_BASE, "http://b.example"), dialogItems());

        // With the saved base cleared and the instance list stored as an unterminated JSON array,
        // the next start must fall back to the default base.
        prefs().edit().clear().putString("instances_json", "[\"http://c.example\"").commit();
        start();
        assertEquals(DEFAULT_BASE, serverInput.getText().toString());
    }

    @Test
    public void httpsLoadGoesThroughBouncyCastleAndChecksTheCertificate() throws Exception {
        char[] password = "retroddit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(TEST_KEYSTORE), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        // The server presents the certificate from the test keystore; no trust managers are needed
        // on its side.
        serverContext.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        String base = serve(https);
        answer("/api/sub", 200, "{\"source\": \"tls\", \"posts\": [{\"id\": \"s1\", \"title\": \"Secure\"}]}");

        load(base, "x");
        // Before the trust store is set, the default trust managers reject the test certificate
        // and the Bouncy Castle handshake fails with a certificate_unknown alert.
        assertTrue(toast(), toast().startsWith("Subreddit error: TlsFatalAlert: certificate_unknown"));

        // Each https request builds its trust managers anew, so the next load picks up these
        // properties.
        System.setProperty("javax.net.ssl.trustStore", TEST_KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", "retroddit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        try {
            load(base, "x");
            assertEquals("Loaded 1 (tls)", toast());
        } finally {
            // Cleared in finally so that later tests in the same JVM keep the default trust store.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
        }
    }
}
