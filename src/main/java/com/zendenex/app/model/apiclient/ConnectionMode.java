package com.zendenex.app.model.apiclient;

/**
 * The kind of server address a connection was made through. Serialized by name.
 */
public enum ConnectionMode {
    Local, Remote, Manual
}
