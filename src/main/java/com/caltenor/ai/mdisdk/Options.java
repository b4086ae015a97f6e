package com.caltenor.ai.mdisdk;

/**
 * What an app tells the SDK about itself. An environment of exactly "production" picks the
 * production hosts; anything else picks the dev hosts.
 */
public class Options {
    public final String clientID;
    public final String sessionKey;
    public final String flow;
    public final String environment;

    public Options(String clientID, String sessionKey, String flow, String environment) {
        this.clientID = clientID;
        this.sessionKey = sessionKey;
        this.flow = flow;
        this.environment = environment;
    }
}
