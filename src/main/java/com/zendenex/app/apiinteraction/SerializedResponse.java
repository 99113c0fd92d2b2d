package com.zendenex.app.apiinteraction;

import com.zendenex.app.model.serialization.IJsonSerializer;

/**
 * Takes the raw response body, deserializes it into the given type and hands the value to the
 * inner response. A body that cannot be parsed is reported to the inner response as an error.
 */
public class SerializedResponse<T> extends Response<String> {

    private final Response<T> innerResponse;
    private final IJsonSerializer jsonSerializer;
    private final Class<T> type;

    public SerializedResponse(Response<T> innerResponse, IJsonSerializer jsonSerializer, Class<T> type) {
        super(innerResponse);
        this.innerResponse = innerResponse;
        this.jsonSerializer = jsonSerializer;
        this.type = type;
    }

    @Override
    public void onResponse(String response) {
        T value;

        try {
            value = jsonSerializer.DeserializeFromString(response, type);
        } catch (Exception ex) {
            innerResponse.onError(ex);
            return;
        }

        onSerializedResponse(value);
    }

    protected void onSerializedResponse(T value) {
        innerResponse.onResponse(value);
    }
}
