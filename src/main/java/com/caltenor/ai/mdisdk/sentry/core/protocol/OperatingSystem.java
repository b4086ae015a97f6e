/*
 * Holds the operating system context of an error event (name, version, build and kernel version),
 * set field by field with no getters.
 */
package com.caltenor.ai.mdisdk.sentry.core.protocol;

public class OperatingSystem {
    private String name;
    private String version;
    private String build;
    private String kernelVersion;

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setBuild(String build) {
        this.build = build;
    }

    public void setKernelVersion(String kernelVersion) {
        this.kernelVersion = kernelVersion;
    }
}
