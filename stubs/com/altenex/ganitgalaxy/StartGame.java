// Launcher: starts GameActivity in Robolectric and does the WebView's part of a launch. It shows
// the startup page, calls the AndroidStartup bridge as that page's script does, and requests the
// page then loaded through the activity's own WebViewClient. Run with `mvn -q test -Dtest=StartGame`.
package com.altenex.ganitgalaxy;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public final class StartGame {
    @Test
    public void start() throws Exception {
        final Activity activity =
                Robolectric.buildActivity(GameActivity.class).setup().get();
        final WebView game = game(activity);
        final ShadowWebView.LoadDataWithBaseURL startup =
                shadowOf(game).getLastLoadDataWithBaseURL();
        final Matcher title =
                Pattern.compile("<title>(.*?)</title>").matcher(startup.data);
        System.out.println("startup page: "
                + (title.find() ? title.group(1) : "(no title)")
                + " at " + startup.baseUrl);
        call(game, "AndroidStartup", "ready");
        System.out.println("loads: " + game.getUrl());
        final WebResourceResponse page = shadowOf(game).getWebViewClient()
                .shouldInterceptRequest(game,
                        new PageRequest(game.getUrl(), true, "GET"));
        System.out.println("status: " + page.getStatusCode()
                + ", type: " + page.getMimeType());
        System.out.println(body(page));
    }

    /** The activity's WebView, the one view of its content. */
    public static WebView game(final Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(
                android.R.id.content)).getChildAt(0);
    }

    /** Calls a method of a bridge that the activity registered, as the page's script does. */
    public static void call(
            final WebView game,
            final String bridge,
            final String method,
            final String... arguments
    ) throws Exception {
        final Object target = shadowOf(game).getJavascriptInterface(bridge);
        final Class<?>[] types = new Class<?>[arguments.length];
        java.util.Arrays.fill(types, String.class);
        final Method called = target.getClass().getMethod(method, types);
        called.setAccessible(true);
        called.invoke(target, (Object[]) arguments);
    }

    public static String body(
            final WebResourceResponse response
    ) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream input = response.getData()) {
            input.transferTo(bytes);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
