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
}
