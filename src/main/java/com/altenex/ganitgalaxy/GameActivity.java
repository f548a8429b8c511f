/*
 * Runs a web game in one full-screen WebView and answers requests to the game host from the app's
 * bundled assets under "game/". School API requests pass through to the network, and all other
 * requests get an empty 404. Startup first shows a small local page that unregisters service
 * workers scoped to the game home, then calls back through a JavaScript bridge to load the saved
 * or home entry page with packaged=1. Top-level navigation is limited to a fixed set of entry
 * pages, and a second bridge checks base64 ZIP, PDF or CSV data and saves it through the system
 * document picker.
 */
package com.altenex.ganitgalaxy;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public final class
GameActivity
        extends Activity {
    /**
     * Every origin check compares against this host ignoring case, together with the https scheme
     * and the default port.
     */
    private static final String HOST = "app-server.example";
    private static final String HOME = "https://" + HOST + "/";
    /**
     * Serves as both the base URL and the history URL of the preparing page; its path is not an
     * entry path, so state saving uses startupPage while it is shown.
     */
    private static final String STARTUP = "https://" + HOST + "/__powerful_native_start__.html";
    /**
     * Request code that ties startActivityForResult in saveDocument to the branch in
     * onActivityResult.
     */
    private static final int SAVE_DOCUMENT = 7001;

    private WebView game;
    /**
     * While true, usePackagedGame returns at once; startBundledPage and usePackagedGame set it,
     * and onPageFinished recomputes it after every finished page.
     */
    private volatile boolean packaged = true;
    /**
     * True from startBundledPage until the first accepted ready() call; it blocks a second ready()
     * and makes onSaveInstanceState store startupPage.
     */
    private boolean starting;
    /**
     * Entry page to open once startup finishes; onCreate sets it only to a restored game entry URL
     * or HOME.
     */
    private String startupPage;
    /**
     * Bytes awaiting the picker result; while non-null, further save requests are dropped, so only
     * one save runs at a time.
     */
    private byte[] pendingDocument;

    @Override
    public void onCreate(
            final Bundle state
    ) {
        super.onCreate(state);
        // Volume keys then adjust the media stream that game sounds use.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        game = new WebView(this);
        game.setBackgroundColor(Color.rgb(248, 247, 252));
        setContentView(game);
        // On these versions the window draws edge to edge, so the view pads itself by the system
        // bar and cutout insets to keep content out from under them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            game.setOnApplyWindowInsetsListener((view, insets) -> {
                final Insets protectedArea =
                        insets.getInsets(WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout());
                view.setPadding(
                        protectedArea.left,
                        protectedArea.top,
                        protectedArea.right,
                        protectedArea.bottom
                );
                // Insets are returned unconsumed, so they still reach the WebView.
                return insets;
            });
        }
        game.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(Color.rgb(248, 247, 252));
        final WebSettings settings = game.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        game.setWebViewClient(new GameClient());
        // Page scripts reach these objects by name; the startup HTML calls AndroidStartup.ready().
        game.addJavascriptInterface(
                new DocumentDownloads(), "AndroidDownloads");
        game.addJavascriptInterface(
                new BundledStartup(), "AndroidStartup");
        // Service worker fetches go through bundledRequest as well, so they follow the same asset,
        // pass-through and 404 rules as page fetches.
        final ServiceWorkerController policy =
                ServiceWorkerController.getInstance();
        policy.getServiceWorkerWebSettings()
                .setCacheMode(WebSettings.LOAD_NO_CACHE);
        policy.getServiceWorkerWebSettings()
                .setAllowFileAccess(false);
        policy.getServiceWorkerWebSettings()
                .setAllowContentAccess(false);
        policy.setServiceWorkerClient(new ServiceWorkerClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    final WebResourceRequest request
            ) {
                return bundledRequest(request);
            }
        });
        final String saved = state == null
                ? null
                : state.getString("page");
        final Uri opened = saved == null
                ? null
                : Uri.parse(saved);
        startupPage = isGame(opened) && entryPath(opened.getPath())
                ? opened.toString()
                : HOME;
        // Even a restored session goes through the startup page before its entry page loads.
        startBundledPage();
    }

    /**
     * Resets both flags before loading. The inline script unregisters the game-scoped workers,
     * confirms none remain and only then calls ready(); if any step throws, it shows the retry
     * button instead.
     */
    private void startBundledPage() {
        packaged = true;
        starting = true;
        // Removes any service worker left for the game host, then asks the app to load the real page.
        final String html =
                "<!doctype html><html><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,"
                + "initial-scale=1'><title>Powerful Math</title>"
                + "<style>body{font:18px sans-serif;background:#f8f7fc;"
                + "color:#243c65;margin:48px 24px}button{font:inherit;"
                + "padding:12px 20px}</style>"
                + "<h1>Powerful Math</h1><p id='notice'>गेम तैयार हो रहा है… / Preparing your game…</p><button id='retry' hidden>फिर प्रयास करें / Try again</button>"
                + "<script>(()=>{const button=document.getElementById('retry'),notice=document.getElementById('notice');"
                + "async function start(){button.hidden=true;"
                + "try{if('serviceWorker' in navigator){const registrations="
                + "await navigator.serviceWorker.getRegistrations();"
                + "await Promise.all(registrations.filter(r=>r.scope.startsWith('" + HOME + "'))"
                + ".map(r=>r.unregister()));"
                + "const remaining=await navigator.serviceWorker.getRegistrations();"
                + "if(remaining.some(r=>r.scope.startsWith('" + HOME + "')))"
                + "throw Error('worker still registered');}"
                + "AndroidStartup.ready();}catch(e){notice.textContent=\'गेम शुरू नहीं हो पाया। फिर प्रयास करें। / Could not prepare the game. Please try again.\';button.hidden=false;}}"
                + "button.onclick=start;start();})();</script></html>";
        // With STARTUP as the base URL, the inline page has the game origin, so getRegistrations
        // sees that origin's workers; the markup itself is supplied here and never requested.
        game.loadDataWithBaseURL(
                STARTUP,
                html,
                "text/html",
                "UTF-8",
                STARTUP
        );
    }

    private boolean isGame(
            final Uri address
    ) {
        return address != null
                && "https".equalsIgnoreCase(address.getScheme())
                && HOST.equalsIgnoreCase(address.getHost())
                && address.getUserInfo() == null
                && (address.getPort() == -1
                || address.getPort() == 443);
    }

    /**
     * Two fixed pages plus anything under "/downloads/"; a null path matches none of them.
     */
    private static boolean downloadPath(final String path) {
        return "/download.html".equals(path)
                || "/download-en.html".equals(path)
                || path != null && path.startsWith("/downloads/");
    }

    private static boolean gamePath(final String path) {
        return "/".equals(path)
                || "/index.html".equals(path)
                || "/english.html".equals(path);
    }

    /**
     * The pages allowed to load as top-level documents; navigation, restore, back, saving and
     * startup all check against this list.
     */
    private static boolean entryPath(final String path) {
        return gamePath(path)
                || "/school.html".equals(path)
                || "/results.html".equals(path)
                || "/owner.html".equals(path)
                || "/subscription.html".equals(path)
                || "/student.html".equals(path)
                || "/students.html".equals(path);
    }

    /**
     * Matches "/api/school" and its subpaths but not "/api/schools".
     */
    private static boolean schoolApi(final String path) {
        return "/api/school".equals(path)
                || path != null && path.startsWith("/api/school/");
    }

    /**
     * Returns true to cancel the WebView load. Outside the game, every load is cancelled, and only
     * https book hosts or their subdomains open in another app. On the game host, download paths
     * open externally and are cancelled, entry paths load, and any other path is cancelled.
     */
    private boolean navigation(
            final Uri address
    ) {
        if (!isGame(address)) {
            final String host = address.getHost();
            if ("https".equalsIgnoreCase(address.getScheme())
                    && host != null
                    && (host.equals("ncert.nic.in")
                    || host.endsWith(".ncert.nic.in")
                    || host.equals("epathshala.nic.in")
                    || host.endsWith(".epathshala.nic.in"))) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            address));
                } catch (final ActivityNotFoundException unavailable) {
                    Toast.makeText(this,
                            "किताब के लिए ब्राउज़र चाहिए। / A browser is needed to open the book.",
                            Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }
        final String path = address.getPath();
        if (downloadPath(path)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        address));
            } catch (final ActivityNotFoundException unavailable) {
                Toast.makeText(this,
                        "डाउनलोड के लिए ब्राउज़र चाहिए। / A browser is needed to download.",
                        Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return !entryPath(path);
    }

    private void usePackagedGame() {
        if (packaged || isFinishing() || isDestroyed()) return;
        packaged = true;
        final Uri current = game.getUrl() == null
                ? null
                : Uri.parse(game.getUrl());
        game.stopLoading();
        final Uri page = isGame(current)
                && entryPath(current.getPath())
                ? current
                : Uri.parse(HOME);
        game.loadUrl(page.buildUpon()
                .appendQueryParameter("packaged", "1")
                .build()
                .toString());
    }

    /**
     * Chooses the type from the suffix alone, so "/index.html" becomes text/html and an unlisted
     * suffix becomes application/octet-stream.
     */
    private static String mime(final String file) {
        if (file.endsWith(".js")) return "text/javascript";
        if (file.endsWith(".css")) return "text/css";
        if (file.endsWith(".html")) return "text/html";
        if (file.endsWith(".svg")) return "image/svg+xml";
        if (file.endsWith(".png")) return "image/png";
        if (file.endsWith(".ttf")) return "font/ttf";
        if (file.endsWith(".wav")) return "audio/wav";
        if (file.endsWith(".woff2")) return "font/woff2";
        if (file.endsWith(".webmanifest")) return "application/manifest+json";
        if (file.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    /**
     * Empty 404 used for every refused request and every missing asset.
     */
    private static WebResourceResponse blocked() {
        return new WebResourceResponse(
                "text/plain",
                "UTF-8",
                404,
                "Not Found",
                Collections.emptyMap(),
                new ByteArrayInputStream(new byte[0])
        );
    }

    /**
     * Returning null lets the WebView use the network, which happens only for school API paths,
     * whatever their method. Other game requests must be GET with a rooted path free of ".." and
     * backslashes. "/sw.js" is refused, so no worker script comes from the bundle. The query is
     * ignored, so "/en/app.js?packaged=1" opens asset "game/en/app.js".
     */
    private WebResourceResponse bundledRequest(
            final WebResourceRequest request
    ) {
        final Uri address = request.getUrl();
        if (!isGame(address)) return blocked();
        if (schoolApi(address.getPath())) return null;
        if (!"GET".equals(request.getMethod())) {
            return blocked();
        }
        String path = address.getPath();
        if (path == null
                || !path.startsWith("/")
                || path.contains("..")
                || path.indexOf('\\') >= 0) {
            return blocked();
        }
        if ("/sw.js".equals(path)) return blocked();
        if ("/".equals(path)) path = "/index.html";
        try {
            final String type = mime(path);
            return new WebResourceResponse(
                    type,
                    type.startsWith("text/") ? "UTF-8" : null,
                    200,
                    "OK",
                    Collections.singletonMap(
                            "Cache-Control", "no-store"),
                    getAssets().open("game" + path)
            );
        } catch (final IOException missing) {
            return blocked();
        }
    }

    @Override
    protected void onActivityResult(
            final int request,
            final int result,
            final Intent chosen
    ) {
        super.onActivityResult(request, result, chosen);
        if (request != SAVE_DOCUMENT) return;
        // The slot is cleared before the result is checked, so a cancelled or failed pick frees it
        // for the next save.
        final byte[] document = pendingDocument;
        pendingDocument = null;
        if (result != RESULT_OK
                || chosen == null
                || chosen.getData() == null
                || document == null) {
            return;
        }
        final Uri target = chosen.getData();
        // The write runs off the UI thread, and the toast is posted back to it; a null stream
        // counts as a failed save.
        new Thread(() -> {
            boolean saved = false;
            try (OutputStream output = getContentResolver()
                    .openOutputStream(target)) {
                if (output != null) {
                    output.write(document);
                    saved = true;
                }
            } catch (final IOException failed) {
                // the outcome is reported to the user below
            }
            final boolean completed = saved;
            runOnUiThread(() -> Toast.makeText(this,
                    completed
                            ? "फाइल सेव हो गई। / File saved."
                            : "फाइल सेव नहीं हुई। / File could not be saved.",
                    Toast.LENGTH_LONG).show());
        }).start();
    }

    @Override
    protected void onSaveInstanceState(
            final Bundle state
    ) {
        super.onSaveInstanceState(state);
        // While starting, the WebView still shows the startup page, whose path is no entry path,
        // so the intended startupPage is checked and saved instead.
        final Uri current = starting && startupPage != null
                ? Uri.parse(startupPage)
                : game.getUrl() == null
                ? null
                : Uri.parse(game.getUrl());
        if (isGame(current)
                && entryPath(current.getPath())) {
            state.putString("page", current.toString());
        }
        state.putBoolean("packaged", packaged);
    }

    @Override
    public void onBackPressed() {
        // Goes back inside the WebView only when the previous entry is a game entry page; if it is
        // the startup page or an outside URL, the activity's default back handling runs.
        if (game.canGoBack()) {
            final WebBackForwardList history =
                    game.copyBackForwardList();
            final int previous =
                    history.getCurrentIndex() - 1;
            final Uri page = previous >= 0
                    ? Uri.parse(history.getItemAtIndex(previous)
                            .getUrl())
                    : null;
            if (isGame(page)
                    && entryPath(page.getPath())) {
                game.goBack();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (game != null) {
            ((ViewGroup) game.getParent()).removeView(game);
            game.destroy();
        }
        super.onDestroy();
    }

    /**
     * Bridge methods are called on a WebView background thread, so the data checks run there, and
     * anything touching the WebView or pendingDocument runs through runOnUiThread.
     */
    private final class DocumentDownloads {
        @JavascriptInterface
        public void saveZip(
                final String fileName,
                final String base64
        ) {
            saveDocument(fileName, base64,
                    "zip", "application/zip");
        }

        @JavascriptInterface
        public void savePdf(
                final String fileName,
                final String base64
        ) {
            saveDocument(fileName, base64,
                    "pdf", "application/pdf");
        }

        @JavascriptInterface
        public void saveCsv(
                final String fileName,
                final String base64
        ) {
            saveDocument(fileName, base64,
                    "csv", "text/csv");
        }

        /**
         * The name must start with a letter or digit, have at most 180 characters before the dot,
         * and end with this extension, so "report_1.csv" passes for CSV while "_x.csv" or "a.pdf"
         * does not. 42,000,000 base64 characters decode to about 31,500,000 bytes, so the 30 MiB
         * limit of 31,457,280 bytes below is the tighter bound.
         */
        private void saveDocument(
                final String fileName,
                final String base64,
                final String extension,
                final String requestedType
        ) {
            if (fileName == null
                    || !fileName.matches(
                            "[a-zA-Z0-9][a-zA-Z0-9_-]{0,179}\\."
                                    + extension)
                    || base64 == null
                    || base64.length() > 42_000_000) {
                return;
            }
            final byte[] document;
            try {
                document = Base64.decode(base64, Base64.DEFAULT);
            } catch (final IllegalArgumentException invalid) {
                return;
            }
            // At least four bytes are required, because the format checks below read indexes 0 to
            // 3.
            if (document.length < 4
                    || document.length > 30 * 1024 * 1024) {
                return;
            }
            // A PDF must begin with "%PDF", and a ZIP with the local header bytes 'P', 'K', 3, 4.
            if ("pdf".equals(extension)
                    && (document[0] != '%'
                    || document[1] != 'P'
                    || document[2] != 'D'
                    || document[3] != 'F')) {
                return;
            }
            if ("zip".equals(extension)
                    && (document[0] != 'P'
                    || document[1] != 'K'
                    || document[2] != 3
                    || document[3] != 4)) {
                return;
            }
            // A CSV must decode as UTF-8 with the decoder's default report-on-error behaviour and
            // must contain no zero byte.
            if ("csv".equals(extension)) {
                try {
                    StandardCharsets.UTF_8
                            .newDecoder()
                            .decode(ByteBuffer.wrap(document));
                } catch (final CharacterCodingException invalid) {
                    return;
                }
                for (final byte value : document) {
                    if (value == 0) return;
                }
            }
            // The page is checked when the picker would open, not when the page made the call, and
            // a save already pending makes this call do nothing.
            runOnUiThread(() -> {
                final Uri current = game.getUrl() == null
                        ? null
                        : Uri.parse(game.getUrl());
                if (!isGame(current)
                        || !entryPath(current.getPath())
                        || pendingDocument != null) {
                    return;
                }
                // CSV exports are accepted only from the results, owner and students pages.
                if ("csv".equals(extension)
                        && !"/results.html".equals(current.getPath())
                        && !"/owner.html".equals(current.getPath())
                        && !"/students.html".equals(current.getPath())) {
                    return;
                }
                pendingDocument = document;
                final Intent request = new Intent(
                        Intent.ACTION_CREATE_DOCUMENT);
                request.addCategory(Intent.CATEGORY_OPENABLE);
                request.setType(requestedType);
                request.putExtra(Intent.EXTRA_TITLE, fileName);
                try {
                    startActivityForResult(request, SAVE_DOCUMENT);
                } catch (final ActivityNotFoundException missing) {
                    // Clearing the slot keeps later saves from being blocked when no picker
                    // exists.
                    pendingDocument = null;
                    Toast.makeText(GameActivity.this,
                            "फाइल सेव करने का विकल्प नहीं मिला। / No file picker available.",
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Only the first ready() after startBundledPage does anything, because it clears starting;
     * later calls return.
     */
    private final class BundledStartup {
        @JavascriptInterface
        public void ready() {
            runOnUiThread(() -> {
                if (!starting
                        || isFinishing()
                        || isDestroyed()) {
                    return;
                }
                starting = false;
                final Uri page = startupPage == null
                        ? Uri.parse(HOME)
                        : Uri.parse(startupPage);
                // startupPage is checked again, so only a game entry page or HOME is loaded.
                final Uri safePage = isGame(page)
                        && entryPath(page.getPath())
                        ? page
                        : Uri.parse(HOME);
                game.loadUrl(safePage.buildUpon()
                        .appendQueryParameter("packaged", "1")
                        .build()
                        .toString());
            });
        }
    }

    private final class GameClient
            extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(
                final WebView view,
                final WebResourceRequest request
        ) {
            // Subframe navigations are always cancelled; main-frame ones follow navigation().
            return !request.isForMainFrame()
                    || navigation(request.getUrl());
        }

        @Override
        public WebResourceResponse
        shouldInterceptRequest(
                final WebView view,
                final WebResourceRequest request
        ) {
            return bundledRequest(request);
        }

        /**
         * Decides which failures trigger a packaged reload: main-frame entry pages and the listed
         * scripts, styles and content prefixes on the game host. School API failures come from the
         * network and never count.
         */
        private boolean essential(
                final WebResourceRequest request
        ) {
            if (!isGame(request.getUrl())) return false;
            final String path = request.getUrl()
                    .getPath();
            if (schoolApi(path)) return false;
            return request.isForMainFrame() && entryPath(path)
                    || path != null
                    && (path.startsWith("/en/")
                    || path.equals("/style.css")
                    || path.equals("/app.js")
                    || path.equals("/init.js")
                    || path.equals("/curriculum.js")
                    || path.equals("/lessons.js")
                    || path.equals("/school.js")
                    || path.equals("/school.css")
                    || path.equals("/results.js")
                    || path.equals("/results.css")
                    || path.equals("/owner.js")
                    || path.equals("/owner.css")
                    || path.equals("/subscription.js")
                    || path.equals("/subscription.css")
                    || path.equals("/student.js")
                    || path.equals("/student.css")
                    || path.equals("/students.js")
                    || path.equals("/students.css")
                    || path.equals("/presence.js")
                    || path.startsWith("/champion")
                    || path.startsWith("/content/"));
        }

        @Override
        public void onReceivedError(
                final WebView view,
                final WebResourceRequest request,
                final WebResourceError error
        ) {
            if (essential(request)) {
                // Posting defers the reload until this callback has returned.
                view.post(GameActivity.this::usePackagedGame);
            }
        }

        @Override
        public void onReceivedHttpError(
                final WebView view,
                final WebResourceRequest request,
                final WebResourceResponse response
        ) {
            // Only responses with status 400 or above count; redirects and successes are ignored.
            if (response.getStatusCode() >= 400
                    && essential(request)) {
                view.post(GameActivity.this::usePackagedGame);
            }
        }

        @Override
        public void onPageFinished(
                final WebView view,
                final String address
        ) {
            // Load errors reload the page only while the finished page is not a game page opened
            // with packaged=1.
            final Uri page = address == null ? null : Uri.parse(address);
            packaged = isGame(page)
                    && "1".equals(page.getQueryParameter("packaged"));
        }
    }
}
