/*
 * Contract for turning objects into JSON strings and back again.
 */
package com.zendenex.app.model.serialization;

public interface IJsonSerializer {
    <T> T DeserializeFromString(String value, Class type);

    String SerializeToString(Object value);
}
