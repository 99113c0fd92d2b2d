/*
 * Holds one server's identity, user, access token, three addresses and last-access data. Only the
 * last-access time and the connection mode have setters, and no code here assigns the other
 * fields. equals and hashCode cover all nine fields, including the two settable ones.
 */
package com.zendenex.app.model.apiclient;

import java.util.Objects;

/**
 * One server entry of the credentials the page sends. Two infos are equal when every field is
 * equal.
 */
public class ServerInfo {
    private String Id;
    private String Name;
    private String UserId;
    /**
     * Compared in equals, so two entries for the same server that differ only in token are not
     * equal.
     */
    private String AccessToken;
    private String ManualAddress;
    private String LocalAddress;
    private String RemoteAddress;
    /**
     * Milliseconds since the epoch; null when the server was never reached.
     */
    private Long DateLastAccessed;
    /**
     * Null until it is set.
     */
    private ConnectionMode LastConnectionMode;

    public final String getId() {
        return this.Id;
    }

    public final String getName() {
        return this.Name;
    }

    public final String getUserId() {
        return this.UserId;
    }

    public final String getAccessToken() {
        return this.AccessToken;
    }

    public final String getManualAddress() {
        return this.ManualAddress;
    }

    public final String getLocalAddress() {
        return this.LocalAddress;
    }

    public final String getRemoteAddress() {
        return this.RemoteAddress;
    }

    public final Long getDateLastAccessed() {
        return this.DateLastAccessed;
    }
    /**
     * Boxed into the Long field, so once set it cannot become null again through this class.
     */
    public final void setDateLastAccessed(long value) {
        this.DateLastAccessed = value;
    }

    public final ConnectionMode getLastConnectionMode() {
        return this.LastConnectionMode;
    }
    public final void setLastConnectionMode(ConnectionMode value) {
        this.LastConnectionMode = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes means a subclass instance never equals a plain ServerInfo, even when
        // every field matches.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ServerInfo other = (ServerInfo) o;
        // Objects.equals counts two nulls as equal, and the enum is compared by identity because
        // each constant is a single instance.
        return Objects.equals(Id, other.Id)
                && Objects.equals(Name, other.Name)
                && Objects.equals(UserId, other.UserId)
                && Objects.equals(AccessToken, other.AccessToken)
                && Objects.equals(ManualAddress, other.ManualAddress)
                && Objects.equals(LocalAddress, other.LocalAddress)
                && Objects.equals(RemoteAddress, other.RemoteAddress)
                && Objects.equals(DateLastAccessed, other.DateLastAccessed)
                && LastConnectionMode == other.LastConnectionMode;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal infos hash alike. Because the setters change
        // the hash, an info must not be changed while it is a key in a hash-based set or map.
        return Objects.hash(Id, Name, UserId, AccessToken, ManualAddress, LocalAddress, RemoteAddress, DateLastAccessed, LastConnectionMode);
    }
}
