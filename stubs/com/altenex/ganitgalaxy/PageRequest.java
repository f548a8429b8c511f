// Stand-in for a request that the WebView hands to its clients: an address, the frame and the
// method, with no headers.
package com.altenex.ganitgalaxy;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

public final class PageRequest
        implements WebResourceRequest {
    private final Uri url;
    private final boolean mainFrame;
    private final String method;

    public PageRequest(
            final String url,
            final boolean mainFrame,
            final String method
    ) {
        this.url = Uri.parse(url);
        this.mainFrame = mainFrame;
        this.method = method;
    }

    @Override
    public Uri getUrl() {
        return url;
    }

    @Override
    public boolean isForMainFrame() {
        return mainFrame;
    }

    @Override
    public boolean isRedirect() {
        return false;
    }

    @Override
    public boolean hasGesture() {
        // Gesture simply mirrors mainFrame here; the WebView reports whether a user gesture
        // actually accompanied the request.
        return mainFrame;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return Collections.emptyMap();
    }
}
