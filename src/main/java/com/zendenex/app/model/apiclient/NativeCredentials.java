package com.zendenex.app.model.apiclient;

import java.util.List;

/**
 * The credentials JSON the page hands to AndroidCredentialManager: {"Servers": [ServerInfo...]}.
 */
public class NativeCredentials {
    /**
     * Null when the JSON has no "Servers"; ConnectionManager.updateApiClients accepts that.
     */
    private List<ServerInfo> Servers;

    public final List<ServerInfo> getServers() {
        return this.Servers;
    }
}
