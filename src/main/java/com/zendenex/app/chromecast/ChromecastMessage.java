/*
 * Assembles a command through Builder and freezes it into one JSON string when build is called.
 * The server address, user id and access token are read from the ApiClient only at that moment, so
 * the message carries whatever values the client holds when build runs.
 */
package com.zendenex.app.chromecast;

import com.zendenex.app.apiinteraction.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A command for the cast receiver, sent as JSON: command, options, the server address, user id
 * and access token of the API client, and the receiver name. Null values are left out.
 */
public class ChromecastMessage {

    /**
     * Fixed once built; toJson hands out the same text on every call.
     */
    private final String json;

    private ChromecastMessage(String json) {
        this.json = json;
    }

    String toJson() {
        return json;
    }

    public static class Builder {
        private final String command;
        private final ApiClient apiClient;
        private final JSONObject options = new JSONObject();
        private String receiverName;

        public Builder(String command, ApiClient apiClient) {
            this.command = command;
            this.apiClient = apiClient;
        }

        /**
         * org.json throws JSONException for a null name, which is rethrown unchecked; a second
         * option with the same name replaces the first.
         */
        public Builder addOption(String name, long value) {
            try {
                options.put(name, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        public Builder setReceiverName(String receiverName) {
            this.receiverName = receiverName;
            return this;
        }

        public ChromecastMessage build() {
            JSONObject message = new JSONObject();
            try {
                message.put("command", command);
                // options is stored by reference, but toString below turns it into text, so
                // options added after build do not change an earlier message.
                message.put("options", options);
                message.put("serverAddress", apiClient.getServerAddress());
                message.put("userId", apiClient.getUserId());
                message.put("accessToken", apiClient.getAccessToken());
                message.put("receiverName", receiverName);
            } catch (JSONException e) {
                // build declares no checked exception, so a JSONException becomes an
                // IllegalStateException.
                throw new IllegalStateException(e);
            }
            return new ChromecastMessage(message.toString());
        }
    }
}
