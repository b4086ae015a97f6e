package com.caltenor.ai.mdisdk.sentry.core.protocol;

/**
 * The device, os and app contexts of an event, under the keys the error reporting API reads.
 */
public class Contexts {
    private Device device;
    private OperatingSystem os;
    private App app;

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setOperatingSystem(OperatingSystem os) {
        this.os = os;
    }

    public void setApp(App app) {
        this.app = app;
    }
}
