/*
 * Pairs a display name with an id; the id can be set but is never read in this class.
 */
package com.zendenex.app.model.dto;

public class NameIdPair {
    private String Name;
    private String Id;

    public final String getName() {
        return this.Name;
    }
    public final void setName(String value) {
        this.Name = value;
    }

    public final void setId(String value) {
        this.Id = value;
    }
}
