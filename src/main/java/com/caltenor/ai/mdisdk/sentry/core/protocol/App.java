/*
 * Holds the app context of an error event: name, start time, identifier, version and build. Values
 * are set one field at a time, and the class has no getters.
 */
package com.caltenor.ai.mdisdk.sentry.core.protocol;

import java.util.Date;

public class App {
    private String appName;
    private Date appStartTime;
    private String appIdentifier;
    private String appVersion;
    private String appBuild;

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppStartTime(Date appStartTime) {
        this.appStartTime = appStartTime;
    }

    public void setAppIdentifier(String appIdentifier) {
        this.appIdentifier = appIdentifier;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setAppBuild(String appBuild) {
        this.appBuild = appBuild;
    }
}
