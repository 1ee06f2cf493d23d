/*
 * Builds its whole screen in code and lets the user choose a bridge server base URL from a list
 * kept in SharedPreferences. It fetches a subreddit's posts as JSON from that server and shows a
 * post with its comments in a dialog. Network calls run on a new worker thread, and results,
 * errors and the reset of the loading state are handed back through runOnUiThread. The isLoading
 * flag, the saved instance list and the parallel lists loadedPosts and displayRows are state
 * shared by the click handlers and the fetch threads.
 */
package com.valrovo.retroddit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Substituted by normalizeBaseUrl for null or blank input, and seeded into the instance list
     * when the stored list yields nothing.
     */
    private static final String DEFAULT_SERVER_BASE = "https://bridge-server.example";

    private static final String PREFS_NAME = "retroddit_prefs";
	/**
	 * Holds the active base URL, rewritten on each load click, list selection, added instance and
	 * removal.
	 */
	private static final String KEY_SERVER_BASE = "server_base_url";
	/**
	 * Stores the instance list as one JSON array string, read by loadInstancesFromPrefs and
	 * rewritten in full by saveInstancesToPrefs.
	 */
	private static final String KEY_INSTANCES_JSON = "instances_json";
	private static final int MENU_INSTANCES_ID = 1;

    /**
     * Both timeouts go to BcHttpClient.get for every request, through httpGet.
     */
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 60_000;
    /**
     * Caps the comments written into the post dialog; with 40 returned, only the first 25 entries
     * are used.
     */
    private static final int MAX_DIALOG_COMMENTS = 25;

    private EditText serverInput;
    private EditText subredditInput;
    private Button loadButton;
    private Button menuDotsButton;
    private ListView postsList;

    /**
     * Kept parallel to loadedPosts, so row i of the ListView shows loadedPosts.get(i); both are
     * replaced together on the UI thread so a clicked position maps to its post.
     */
    private final List<String> displayRows = new ArrayList<>();
    private final List<PostItem> loadedPosts = new ArrayList<>();
    /**
     * Non-empty after onCreate, because loading seeds a default and "Remove current" refuses to
     * drop the last entry.
     */
    private List<String> savedInstances;
    private ArrayAdapter<String> adapter;

    /**
     * Set true on the UI thread before a worker starts and cleared in that worker's finally via
     * runOnUiThread; while true, load and list clicks are ignored.
     */
    private volatile boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 8dp to pixels, so on a density of 2.0 the padding is 16 px.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

 	     SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        savedInstances = loadInstancesFromPrefs(prefs);
        // With no stored active base, the first saved instance is used; get(0) cannot fail because
        // the list is never empty here.
        String activeBase = prefs.getString(KEY_SERVER_BASE, savedInstances.get(0));

        LinearLayout topRow = new LinearLayout(this);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);

        serverInput = new EditText(this);
        serverInput.setHint("Server base URL (http/https)");
        serverInput.setText(activeBase);
        serverInput.setSingleLine(true);

        menuDotsButton = new Button(this);
        menuDotsButton.setText("⋮");
        int dotsWidth = (int) (44 * getResources().getDisplayMetrics().density);

        // Width 0 with weight 1 lets the URL field take all width left over after the fixed 44dp
        // dots button.
        LinearLayout.LayoutParams inputRowParams = new LinearLayout.LayoutParams(
	                0,
	                LinearLayout.LayoutParams.WRAP_CONTENT,
	                1f
	        );
        LinearLayout.LayoutParams dotsParams = new LinearLayout.LayoutParams(
	                dotsWidth,
	                LinearLayout.LayoutParams.WRAP_CONTENT
	        );
        topRow.addView(serverInput, inputRowParams);
        topRow.addView(menuDotsButton, dotsParams);

        subredditInput = new EditText(this);
        subredditInput.setHint("Subreddit (e.g. androidafterlife)");
        subredditInput.setText("androidafterlife");
        subredditInput.setSingleLine(true);

        loadButton = new Button(this);
        loadButton.setText("Load Subreddit");

        postsList = new ListView(this);

        // The adapter wraps displayRows itself, so changing that list and calling
        // notifyDataSetChanged refreshes the ListView.
        adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_list_item_1,
                displayRows
        );
        postsList.setAdapter(adapter);

        LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );

        root.addView(topRow, wrapParams);
        root.addView(subredditInput, wrapParams);
        root.addView(loadButton, wrapParams);
        root.addView(postsList, listParams);

        setContentView(root);

	menuDotsButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                showInstancesDialog();
	            }
	        });

        // Load the subreddit list.
        loadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Ignores taps while a fetch is in flight.
                if (isLoading) return;

                // The normalized URL is written back so the field shows the trimmed,
                // slash-stripped form; blank input becomes the default server.
                String baseUrl = normalizeBaseUrl(serverInput.getText().toString().trim());
		serverInput.setText(baseUrl);
		ensureInstanceSaved(baseUrl);
                String sub = subredditInput.getText().toString().trim();
                if (sub.length() == 0) sub = "androidafterlife";

                    // commit() writes synchronously on the UI thread before the fetch begins.
                    SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
                    editor.putString(KEY_SERVER_BASE, baseUrl);
                    editor.commit();

                fetchSubreddit(baseUrl, sub);
            }
        });

        // Open the selected post in a dialog with its comments.
        postsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isLoading) return;
                // Guards against a position with no matching post in loadedPosts.
                if (position < 0 || position >= loadedPosts.size()) return;

                final PostItem clicked = loadedPosts.get(position);
                // Reads the server field at click time rather than reusing the base from the last
                // list load.
                final String baseUrl = normalizeBaseUrl(serverInput.getText().toString().trim());
                fetchPostDetails(baseUrl, clicked);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The single menu entry's id is what onOptionsItemSelected matches.
        menu.add(Menu.NONE, MENU_INSTANCES_ID, Menu.NONE, "Instances");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_INSTANCES_ID) {
            showInstancesDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Normalizes each stored entry and skips duplicates; a blank entry normalizes to the default
     * URL, and a JSON parse error keeps whatever entries were read before it.
     */
    private List<String> loadInstancesFromPrefs(SharedPreferences prefs) {
        List<String> out = new ArrayList<>();
        String raw = prefs.getString(KEY_INSTANCES_JSON, null);
        if (raw != null && raw.length() > 0) {
            try {
                JSONArray arr = new JSONArray(raw);
                for (int i = 0; i < arr.length(); i++) {
                    String u = normalizeBaseUrl(arr.optString(i, ""));
                    if (u.length() > 0 && !out.contains(u)) out.add(u);
                }
            } catch (Exception ignored) {}
        }

        // Keeps the list from ever being empty, for example on first launch when nothing is
        // stored.
        if (out.isEmpty()) {
            out.add(DEFAULT_SERVER_BASE);
        }
        return out;
    }

    private void saveInstancesToPrefs() {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < savedInstances.size(); i++) {
            arr.put(savedInstances.get(i));
        }
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        editor.putString(KEY_INSTANCES_JSON, arr.toString());
        editor.commit();
    }

    /**
     * Duplicates are checked after normalization; the empty case arises for input made only of
     * slashes, such as "///".
     */
    private void ensureInstanceSaved(String url) {
        String n = normalizeBaseUrl(url);
        if (n.length() == 0) return;
        if (!savedInstances.contains(n)) {
            savedInstances.add(n);
            saveInstancesToPrefs();
        }
    }

    /**
     * Adds the URL currently in the field before listing, so it shows up in the dialog.
     */
    private void showInstancesDialog() {
        String current = normalizeBaseUrl(serverInput.getText().toString().trim());
        if (current.length() > 0 && !savedInstances.contains(current)) {
            savedInstances.add(current);
            saveInstancesToPrefs();
        }

        // The click handler indexes this snapshot, not the live list.
        final String[] items = savedInstances.toArray(new String[savedInstances.size()]);
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("Instances");
        b.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which < 0 || which >= items.length) return;
                String chosen = items[which];
                serverInput.setText(chosen);
                SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
                editor.putString(KEY_SERVER_BASE, chosen);
                editor.commit();
                Toast.makeText(MainActivity.this, "Selected: " + chosen, Toast.LENGTH_SHORT).show();
            }
        });

        b.setPositiveButton("+ Add", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showAddInstanceDialog();
            }
        });

        // Removes the URL in the field, not a tapped entry; if that URL is not in the list nothing
        // changes.
        b.setNeutralButton("Remove current", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String toRemove = normalizeBaseUrl(serverInput.getText().toString().trim());
                // Refuses when one instance is left, which keeps get(0) below and at startup
                // valid.
                if (savedInstances.size() <= 1) {
                    Toast.makeText(MainActivity.this, "Keep at least 1 instance", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (savedInstances.remove(toRemove)) {
                    saveInstancesToPrefs();
                    // After removal, the first remaining instance becomes the active base.
                    String fallback = savedInstances.get(0);
                    serverInput.setText(fallback);
                    SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
                    editor.putString(KEY_SERVER_BASE, fallback);
                    editor.commit();
                    Toast.makeText(MainActivity.this, "Removed: " + toRemove, Toast.LENGTH_SHORT).show();
                }
            }
        });

        b.setNegativeButton("Close", null);
        b.show();
    }

    private void showAddInstanceDialog() {
        final EditText input = new EditText(this);
        input.setHint("http://192.168.1.84:4010 or https://...");
        input.setSingleLine(true);

	AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("Add instance URL");
        b.setView(input);
        b.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String raw = input.getText().toString().trim();
                // A blank entry is ignored here, so the default URL is not added through this
                // dialog.
                if (raw.length() == 0) return;
                String normalized = normalizeBaseUrl(raw);
                ensureInstanceSaved(normalized);
                serverInput.setText(normalized);
                SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
                editor.putString(KEY_SERVER_BASE, normalized);
                editor.commit();
                Toast.makeText(MainActivity.this, "Saved: " + normalized, Toast.LENGTH_SHORT).show();
            }
        });
        b.setNegativeButton("Cancel", null);
        b.show();
    }

    private String normalizeBaseUrl(String raw) {
        String base = (raw == null || raw.trim().length() == 0) ? DEFAULT_SERVER_BASE : raw.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    private void fetchSubreddit(final String baseUrl, final String subreddit) {
        // Set before the thread starts so a second tap on the UI thread sees it immediately.
        isLoading = true;
        loadButton.setEnabled(false);

        new Thread(new Runnable() {
            public void run() {
                try {
                    // The subreddit name is URL-encoded and the request always asks for 25 posts.
                    String endpoint = baseUrl + "/api/sub?name=" + URLEncoder.encode(subreddit, "UTF-8") + "&limit=25";
                    String body = httpGet(endpoint);

                    JSONObject root = new JSONObject(body);
                    JSONArray posts = root.optJSONArray("posts");

                    final List<PostItem> parsedPosts = new ArrayList<>();
                    final List<String> rows = new ArrayList<>();

                    if (posts != null) {
                        for (int i = 0; i < posts.length(); i++) {
                            JSONObject p = posts.optJSONObject(i);
                            if (p == null) continue;

                            // Prefers "commentsCount" when present and otherwise reads
                            // "numComments", defaulting to 0.
                            int comments = 0;
                            if (p.has("commentsCount")) comments = p.optInt("commentsCount", 0);
                            else comments = p.optInt("numComments", 0);

                            // A missing "subreddit" falls back to the requested name, which
                            // fetchPostDetails later sends back to the server.
                            PostItem item = new PostItem(
                                    p.optString("id", ""),
                                    p.optString("title", ""),
                                    p.optString("author", ""),
                                    p.optString("subreddit", subreddit),
                                    p.optInt("score", 0),
                                    comments,
                                    p.optString("permalink", "")
                            );
                            parsedPosts.add(item);
                            rows.add(item.toRowText());
                        }
                    }

                    // The "source" field is only shown in the toast, defaulting to "server".
                    final String sourceTag = root.optString("source", "server");
                    // The shared lists are mutated only here on the UI thread, where the adapter
                    // reads them.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            loadedPosts.clear();
                            loadedPosts.addAll(parsedPosts);

                            displayRows.clear();
                            displayRows.addAll(rows);
                            adapter.notifyDataSetChanged();
                            Toast.makeText(MainActivity.this,
                                    "Loaded " + parsedPosts.size() + " (" + sourceTag + ")",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });

	            } catch (Exception e) {
	                // Builds the toast text: a null or blank message gives just the class name,
	                // otherwise "SocketTimeoutException: timeout" style.
	                String msg = e.getMessage();
	                if (msg == null || msg.trim().length() == 0) {
	                    msg = e.getClass().getSimpleName();
	                } else {
	                    msg = e.getClass().getSimpleName() + ": " + msg;
	                }
	                Log.e("Retroddit", "Subreddit load failed", e);
	                showError("Subreddit error: " + msg);
	            } finally {
                    // Runs on success and failure alike, so the button is re-enabled and clicks
                    // accepted again.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            isLoading = false;
                            loadButton.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Shares isLoading and the disabled load button with fetchSubreddit, so only one fetch of
     * either kind runs at a time.
     */
    private void fetchPostDetails(final String baseUrl, final PostItem postItem) {
        isLoading = true;
        loadButton.setEnabled(false);

        new Thread(new Runnable() {
            public void run() {
                try {
                    // Sends subreddit, id and permalink together, each URL-encoded, letting the
                    // server locate the post by any of them.
                    String endpoint = baseUrl + "/api/post"
                            + "?sub=" + URLEncoder.encode(postItem.subreddit, "UTF-8")
                            + "&id=" + URLEncoder.encode(postItem.id, "UTF-8")
                            + "&permalink=" + URLEncoder.encode(postItem.permalink, "UTF-8");

                    String body = httpGet(endpoint);
                    JSONObject root = new JSONObject(body);

                    JSONObject p = root.optJSONObject("post");
                    JSONArray comments = root.optJSONArray("comments");

                    // Fields from the "post" object win; when it is missing, the values from the
                    // list row are used.
                    String title = (p != null) ? p.optString("title", postItem.title) : postItem.title;
			String author = (p != null) ? p.optString("author", postItem.author) : postItem.author;
			int score = (p != null) ? p.optInt("score", postItem.score) : postItem.score;
                    String selftext = (p != null) ? p.optString("selftext", "") : "";
                    String url = (p != null) ? p.optString("url", "") : "";

                    StringBuilder sb = new StringBuilder();
			sb.append("Author: u/").append(author)
                      .append(" | Score: ").append(score).append("\n");
                    // The URL and body lines are left out when empty.
                    if (url.length() > 0) sb.append("URL: ").append(url).append("\n");
                    if (selftext.length() > 0) sb.append("\n").append(selftext).append("\n");

                    sb.append("\n--- Comments ---\n");
                    if (comments != null && comments.length() > 0) {
                        // The cap counts raw array entries, so non-object entries skipped below
                        // still use up slots.
                        int maxComments = Math.min(comments.length(), MAX_DIALOG_COMMENTS);
                        for (int i = 0; i < maxComments; i++) {
                            JSONObject c = comments.optJSONObject(i);
                            if (c == null) continue;
                            sb.append("\n• u/").append(c.optString("author", "anon"))
                              .append(" (").append(c.optInt("score", 0)).append("):\n")
                              .append(c.optString("body", ""))
                              .append("\n");
                        }
                    } else {
                        sb.append("(No comments)\n");
                    }

                final String dialogTitle = title;
                final String dialogMessage = sb.toString();
                runOnUiThread(new Runnable() {
                    public void run() {
                        showPostDialog(dialogTitle, dialogMessage);
                    }
                });

                } catch (Exception e) {
                    // The exception message is appended as is, with no class name and no log
                    // entry.
                    showError("Post error: " + e.getMessage());
                } finally {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            isLoading = false;
                            loadButton.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Called on the UI thread from fetchPostDetails with the assembled text.
     */
    private void showPostDialog(String title, String message) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(title);
        b.setMessage(message);
        b.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        b.show();
    }

    /**
     * Any status outside 200–299 throws with the code and body, which the callers turn into a
     * toast; a null body on success becomes "".
     */
    private String httpGet(String endpoint) throws Exception {
        BcHttpClient.HttpResponse resp = BcHttpClient.get(endpoint, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
        if (resp.code < 200 || resp.code >= 300) {
            throw new Exception("HTTP " + resp.code + ": " + resp.body);
        }
        return resp.body != null ? resp.body : "";
    }

    /**
     * Immutable snapshot of one list row, reused to build the post-detail request and as dialog
     * fallbacks.
     */
    private static final class PostItem {
        final String id;
        final String title;
        final String author;
        final String subreddit;
        final int score;
        final int numComments;
        final String permalink;

        PostItem(String id, String title, String author, String subreddit, int score, int numComments, String permalink) {
            this.id = id;
            this.title = title;
            this.author = author;
            this.subreddit = subreddit;
            this.score = score;
            this.numComments = numComments;
            this.permalink = permalink;
        }

        /**
         * For title "Hi", score 12, author "bob" and 3 comments this gives "Hi\n[12 pts | u/bob |
         * 3 comm]".
         */
        String toRowText() {
            return title + "\n[" + score + " pts | u/" + author + " | " + numComments + " comm]";
        }
    }

    /**
     * Posts the toast to the UI thread, so worker threads can call it directly.
     */
    private void showError(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }
}
