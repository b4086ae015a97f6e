package com.caltenor.ai.mdisdk;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import vendor.VendorServer;

/** Starts the stand-in vendor server before each test and stops it after. */
public abstract class WithVendorServer {
    protected VendorServer server;
    protected Application app;

    @Before
    public void startServer() throws IOException {
        server = new VendorServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Starts the SDK and waits until its config request and pixel have arrived, so that neither
     * reaches a later test's server.
     */
    protected void init(Options options) throws InterruptedException {
        MobileIntelligence.init(app, options);
        for (int i = 0; i < 100 && (server.configRequests.isEmpty() || server.pixels.isEmpty()); i++) {
            Thread.sleep(100);
        }
    }
}
