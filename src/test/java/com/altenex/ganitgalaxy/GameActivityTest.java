/*
 * Drives GameActivity under Robolectric and checks its WebView setup and the rules it applies to
 * pages, links, saves, back navigation and load errors. Each test gets a freshly set-up activity
 * from the controller field and reaches its WebView and WebViewClient through Robolectric shadows.
 * It calls the AndroidStartup and AndroidDownloads bridges by reflection through StartGame.call,
 * the way page script would. Many tests first answer AndroidStartup.ready, because until then only
 * the startup page is loaded; showing() bundles that step. Requests are PageRequest objects fed to
 * the client's callbacks, and save checks read the picker intent and answer it with receiveResult.
 */
package com.altenex.ganitgalaxy;

import static com.altenex.ganitgalaxy.StartGame.body;
import static com.altenex.ganitgalaxy.StartGame.call;
import static com.altenex.ganitgalaxy.StartGame.game;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * The origin every bundled address is built on; addresses on another host, over http or on
     * another port are expected to be refused or to fall back to home.
     */
    private static final String SITE = "https://app-server.example";
    private static final String HOME = SITE + "/";
    /**
     * Base64 of a two-line CSV, the form in which the downloads bridge takes file data; the saved
     * file must end up holding exactly the decoded bytes.
     */
    private static final String CSV = base64("a,b\n1,2\n".getBytes(StandardCharsets.UTF_8));

    /**
     * Made fresh for each test, so each written document lands in its own directory.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new instance for each test, so every test starts with the startup page loaded
     * and no bridge call made yet.
     */
    private final ActivityController<GameActivity> controller =
            Robolectric.buildActivity(GameActivity.class).setup();

    private Activity activity() {
        return controller.get();
    }

    private WebView web() {
        return game(activity());
    }

    private WebViewClient client() {
        return shadowOf(web()).getWebViewClient();
    }

    /** The activity as it stands once the startup page has called back and the page is shown. */
    private WebView showing(final String path) throws Exception {
        // After ready the view holds HOME plus ?packaged=1; a non-null path then navigates
        // straight to that page, without the query.
        call(web(), "AndroidStartup", "ready");
        if (path != null) web().loadUrl(SITE + path);
        return web();
    }

    private static String base64(final byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Always a main-frame GET; tests that need another method or a subresource build their
     * PageRequest by hand.
     */
    private WebResourceResponse get(final String address) {
        return client().shouldInterceptRequest(web(), new PageRequest(address, true, "GET"));
    }

    /**
     * True when the client lets the WebView follow the link itself, that is when
     * shouldOverrideUrlLoading returns false.
     */
    private boolean opens(final String address, final boolean mainFrame) {
        return !client().shouldOverrideUrlLoading(web(), new PageRequest(address, mainFrame, "GET"));
    }

    /**
     * Reading removes the recorded intent, so a second call with no new start gives null.
     */
    private Intent started() {
        return shadowOf(activity()).getNextStartedActivity();
    }

    private void save(final String kind, final String name, final String data) throws Exception {
        call(web(), "AndroidDownloads", kind, name, data);
    }

    /**
     * Null when no picker was requested since the last read; like started(), reading removes the
     * entry.
     */
    private Intent picker() {
        final var started = shadowOf(activity()).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    /**
     * A null target sends null in place of a data intent, which is what a cancelled picker
     * delivers.
     */
    private void pick(final Intent request, final int result, final Uri target) {
        shadowOf(activity()).receiveResult(request, result,
                target == null ? null : new Intent().setData(target));
    }

    /** Runs the main looper until a toast shows, as the saving thread posts it. */
    private String toast() throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, before it returns whatever the latest
        // toast is, which may be null.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Reports a 404 for a main-frame GET of the path; tests use it for a resource failing after
     * the page has finished.
     */
    private void fail(final String path) {
        client().onReceivedHttpError(web(), new PageRequest(SITE + path, true, "GET"),
                new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null));
    }

    @Test
    public void launchShowsStartupPageThenLoadsHomeOnce() throws Exception {
        final WebSettings settings = web().getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertFalse(settings.getAllowFileAccess());
        // Besides the view settings, the service-worker cache mode must be LOAD_NO_CACHE, read
        // back through ShadowServiceWorkerController.
        assertEquals(WebSettings.LOAD_NO_CACHE, ServiceWorkerController.getInstance()
                .getServiceWorkerWebSettings().getCacheMode());
        final var startup = shadowOf(web()).getLastLoadDataWithBaseURL();
        // The startup page is loaded as data under its own name on the origin, and its script must
        // compare a registration scope with HOME before calling ready.
        assertEquals(SITE + "/__powerful_native_start__.html", startup.baseUrl);
        assertTrue(startup.data.contains("r.scope.startsWith('" + HOME + "')"));
        assertTrue(startup.data.contains("AndroidStartup.ready()"));
        call(web(), "AndroidStartup", "ready");
        assertEquals(HOME + "?packaged=1", web().getUrl());
        web().loadUrl(SITE + "/school.html");
        // A second ready after navigating must not reload home, so the URL stays the school page
        // without the query.
        call(web(), "AndroidStartup", "ready");
        assertEquals(SITE + "/school.html", web().getUrl());
    }

    @Test
    public void restoreReopensTheEntryPageInView() throws Exception {
        showing("/results.html");
        controller.recreate();
        // Saved again while the startup page shows, the page about to open is kept.
        controller.recreate();
        call(web(), "AndroidStartup", "ready");
        // The restored page comes back with ?packaged=1 added, as home does after the first ready.
        assertEquals(SITE + "/results.html?packaged=1", web().getUrl());
    }

    @Test
    public void bundledFilesAreServedFromAssets() throws Exception {
        final WebResourceResponse page = get(HOME);
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals("UTF-8", page.getEncoding());
        // Bundled responses must forbid caching with no-store.
        assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
        assertTrue(body(page).contains("<title>Powerful Math</title>"));
        // The service-worker client the activity registered must serve the same assets for
        // requests that are not for the main frame.
        final WebResourceResponse worker = ShadowServiceWorkerController.client()
                .shouldInterceptRequest(new PageRequest(SITE + "/index.html", false, "GET"));
        assertEquals(200, worker.getStatusCode());
    }

    @Test
    public void bundledRequestRules() throws Exception {
        // Another host, plain http on the same host and an unknown path on the origin each get an
        // empty 404 instead of null, which would let the WebView fetch it.
        for (final String refused : new String[] {"https://other.example/index.html",
                "http://app-server.example/index.html", SITE + "/missing.js"}) {
            final WebResourceResponse response = get(refused);
            assertEquals(refused, 404, response.getStatusCode());
            assertEquals(refused, "", body(response));
        }
        // Only GET is served from assets; a POST to the home page gets 404.
        assertEquals(404, client().shouldInterceptRequest(web(),
                new PageRequest(HOME, true, "POST")).getStatusCode());
        // A null response leaves the request to the network; paths under /api must pass through
        // for GET and POST, main frame or not.
        assertNull(get(SITE + "/api/school"));
        assertNull(client().shouldInterceptRequest(web(),
                new PageRequest(SITE + "/api/school/login", false, "POST")));
    }

    @Test
    public void linksOpenEntryPagesAndBooks() throws Exception {
        // Entry pages stay inside the view and start no activity.
        assertTrue(opens(SITE + "/owner.html", true));
        assertNull(started());
        // Book links go to a browser as ACTION_VIEW with the exact address.
        assertFalse(opens("https://ncert.nic.in/textbook.php", true));
        final Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://ncert.nic.in/textbook.php", browser.getDataString());
    }

    @Test
    public void linkRules() throws Exception {
        // Another book host and an .apk under the origin also go to the browser.
        assertFalse(opens("https://books.epathshala.nic.in/x", true));
        assertEquals("https://books.epathshala.nic.in/x", started().getDataString());
        assertFalse(opens(SITE + "/downloads/app.apk", true));
        assertEquals(SITE + "/downloads/app.apk", started().getDataString());
        // Lookalike hosts, http, unknown sites and a page that is not an entry page are all
        // blocked; the started() check after the loop shows none of them started an activity
        // either.
        for (final String dropped : new String[] {"https://ncert.nic.in.evil.example/",
                "http://ncert.nic.in/", "https://example.com/", SITE + "/admin.html"}) {
            assertFalse(dropped, opens(dropped, true));
        }
        // A subframe load is refused even for a bundled page.
        assertFalse(opens(SITE + "/index.html", false));
        assertNull(started());
        // With checkActivities(true), startActivity throws when nothing resolves the intent; the
        // book link must then end in a toast, not a crash.
        shadowOf(activity().getApplication()).checkActivities(true);
        assertFalse(opens("https://ncert.nic.in/", true));
        assertEquals("किताब के लिए ब्राउज़र चाहिए। / A browser is needed to open the book.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savesCsvToThePickedDocument() throws Exception {
        // Saving is only accepted while a page that may save is shown; results.html is one.
        showing("/results.html");
        save("saveCsv", "class_5-results.csv", CSV);
        final Intent request = picker();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("text/csv", request.getType());
        assertEquals("class_5-results.csv", request.getStringExtra(Intent.EXTRA_TITLE));
        final File target = folder.newFile("results.csv");
        // Uri.fromFile gives a file: address the content resolver can open for writing here, used
        // in place of a document address.
        pick(request, Activity.RESULT_OK, Uri.fromFile(target));
        assertEquals("फाइल सेव हो गई। / File saved.", toast());
        assertEquals("a,b\n1,2\n", Files.readString(target.toPath()));
    }

    @Test
    public void refusedDocumentsOpenNoPicker() throws Exception {
        // Before ready nothing may be saved, even a well-formed zip.
        save("saveZip", "start.zip", base64(new byte[] {'P', 'K', 3, 4}));
        assertNull(picker());
        showing("/index.html");
        // Five bytes starting with the zip signature PK\3\4; on index.html the refusals below come
        // from the name, the encoding, the header or the file type.
        final String zip = base64(new byte[] {'P', 'K', 3, 4, 0});
        // In order: a name starting with an underscore, the wrong extension, text that is not
        // base64, a three-byte body, a wrong fourth header byte, a PDF whose header is not %PDF,
        // and a CSV from a page that may not save one.
        final String[][] refused = {
                {"saveZip", "_start.zip", zip}, {"saveZip", "start.pdf", zip},
                {"saveZip", "start.zip", "not base64!"}, {"saveZip", "start.zip", base64(new byte[] {'P', 'K', 3})},
                {"saveZip", "start.zip", base64(new byte[] {'P', 'K', 3, 5})},
                {"savePdf", "report.pdf", base64("%PDG-1".getBytes(StandardCharsets.US_ASCII))},
                {"saveCsv", "list.csv", CSV},
        };
        for (final String[] save : refused) {
            save(save[0], save[1], save[2]);
            assertNull(save[1], picker());
        }
        web().loadUrl(SITE + "/students.html");
        // students.html takes CSV, but not bytes that are invalid UTF-8 or that hold a NUL.
        save("saveCsv", "list.csv", base64(new byte[] {'a', (byte) 0xC3, '(', 'b'}));
        save("saveCsv", "list.csv", base64(new byte[] {'a', 0, 'b', 'c'}));
        assertNull(picker());
        save("saveCsv", "list.csv", CSV);
        // Cancelling must free the single pending save, so the PDF after it gets a picker with the
        // PDF type.
        pick(picker(), Activity.RESULT_CANCELED, null);
        save("savePdf", "report.pdf", base64("%PDF-1".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("application/pdf", picker().getType());
    }

    @Test
    public void saveSlotAndOutcomes() throws Exception {
        showing("/owner.html");
        save("saveCsv", "a.csv", CSV);
        final Intent first = picker();
        // Only one save may wait for the picker, so b.csv is dropped while a.csv is pending.
        save("saveCsv", "b.csv", CSV);
        assertNull(picker());
        pick(first, Activity.RESULT_CANCELED, null);
        save("saveCsv", "c.csv", CSV);
        final Intent third = picker();
        // Writing into a missing directory fails; that must show the failure toast and still free
        // the slot for the next save.
        pick(third, Activity.RESULT_OK, Uri.fromFile(new File(folder.getRoot(), "none/c.csv")));
        assertEquals("फाइल सेव नहीं हुई। / File could not be saved.", toast());
        shadowOf(activity().getApplication()).checkActivities(true);
        // With no picker app to resolve, the save shows a toast saying no picker exists instead of
        // starting one.
        save("saveCsv", "d.csv", CSV);
        assertEquals("फाइल सेव करने का विकल्प नहीं मिला। / No file picker available.",
                ShadowToast.getTextOfLatestToast());
        shadowOf(activity().getApplication()).checkActivities(false);
        // After that the slot is free again, and the next save opens a picker titled with its own
        // name.
        save("saveCsv", "e.csv", CSV);
        assertEquals("e.csv", picker().getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void backGoesToThePreviousEntryPage() throws Exception {
        // Two history entries with the school page on top; back must go to home and keep the
        // activity open.
        shadowOf(showing(null)).pushEntryToHistory(HOME + "?packaged=1");
        shadowOf(web()).pushEntryToHistory(SITE + "/school.html");
        activity().onBackPressed();
        assertEquals(HOME + "?packaged=1", web().getUrl());
        assertFalse(activity().isFinishing());
    }

    @Test
    public void restoreAndBackFallBack() throws Exception {
        // A saved page on another host, on another port, or one that is not an entry page is
        // ignored on restore, and the view falls back to home.
        for (final String saved : new String[] {"https://other.example/results.html",
                SITE + ":8443/results.html", SITE + "/admin.html"}) {
            final Bundle state = new Bundle();
            state.putString("page", saved);
            final ActivityController<GameActivity> restored =
                    Robolectric.buildActivity(GameActivity.class).setup(state);
            call(game(restored.get()), "AndroidStartup", "ready");
            assertEquals(saved, HOME + "?packaged=1", game(restored.get()).getUrl());
        }
        // Back onto a page that is not an entry page is not taken; the activity finishes instead.
        shadowOf(web()).pushEntryToHistory(SITE + "/admin.html");
        shadowOf(web()).pushEntryToHistory(SITE + "/school.html");
        activity().onBackPressed();
        assertTrue(activity().isFinishing());
    }

    @Test
    public void failedEssentialLoadReloadsOnce() throws Exception {
        showing(null);
        // Once the page has finished, a failed load of a script it needs reloads the page; the
        // home reload keeps ?packaged=1.
        client().onPageFinished(web(), HOME + "?packaged=1");
        fail("/app.js");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HOME + "?packaged=1", web().getUrl());
        web().loadUrl(SITE + "/school.html");
        client().onPageFinished(web(), SITE + "/school.html");
        // On the school page a script and a stylesheet both fail, after which the view holds
        // school.html with ?packaged=1 added.
        fail("/school.js");
        client().onReceivedError(web(), new PageRequest(SITE + "/school.css", false, "GET"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SITE + "/school.html?packaged=1", web().getUrl());
    }

    @Test
    public void onlyEssentialFailuresReload() throws Exception {
        showing("/students.html");
        client().onPageFinished(web(), SITE + "/students.html");
        // A failing image and a failing page load that is not for the main frame must leave the
        // page as it is.
        fail("/picture.png");
        client().onReceivedError(web(), new PageRequest(SITE + "/owner.html", false, "GET"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SITE + "/students.html", web().getUrl());
    }

    @Test
    public void closeDestroysTheWebView() {
        final WebView game = web();
        // Closing the activity must detach the WebView from its parent and destroy it.
        controller.pause().stop().destroy();
        assertNull(game.getParent());
        assertTrue(shadowOf(game).wasDestroyCalled());
    }
}
