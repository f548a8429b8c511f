// Stand-in for the WebView provider's service-worker controller, which Robolectric does not have:
// a Robolectric shadow whose getInstance() gives one controller that keeps the settings set on it
// and the ServiceWorkerClient handed to it. Registered in robolectric.properties.
package com.altenex.ganitgalaxy;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public final class ShadowServiceWorkerController {
    private static Controller instance;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        if (instance == null) instance = new Controller();
        return instance;
    }

    /** The client the app handed to the controller, or null. */
    public static ServiceWorkerClient client() {
        return instance == null ? null : instance.client;
    }

    private static final class Controller
            extends ServiceWorkerController {
        private final Settings settings = new Settings();
        private ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return settings;
        }

        /**
         * The client is only stored and never called here, while the platform controller routes
         * service-worker requests to it; tests fetch it through client() and call it themselves.
         */
        @Override
        public void setServiceWorkerClient(
                final ServiceWorkerClient client
        ) {
            this.client = client;
        }
    }

    private static final class Settings
            extends ServiceWorkerWebSettings {
        private int cacheMode = WebSettings.LOAD_DEFAULT;
        private boolean allowContentAccess = true;
        private boolean allowFileAccess = true;
        private boolean blockNetworkLoads;

        @Override
        public void setCacheMode(final int mode) {
            cacheMode = mode;
        }

        @Override
        public int getCacheMode() {
            return cacheMode;
        }

        @Override
        public void setAllowContentAccess(final boolean allow) {
            allowContentAccess = allow;
        }

        @Override
        public boolean getAllowContentAccess() {
            return allowContentAccess;
        }

        @Override
        public void setAllowFileAccess(final boolean allow) {
            allowFileAccess = allow;
        }

        @Override
        public boolean getAllowFileAccess() {
            return allowFileAccess;
        }

        @Override
        public void setBlockNetworkLoads(final boolean block) {
            blockNetworkLoads = block;
        }

        @Override
        public boolean getBlockNetworkLoads() {
            return blockNetworkLoads;
        }
    }
}
