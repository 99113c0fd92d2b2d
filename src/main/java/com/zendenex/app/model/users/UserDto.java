/*
 * Holds a user's policy, created fresh for each instance, so getPolicy returns non-null unless
 * setPolicy(null) is called.
 */
package com.zendenex.app.model.users;

public class UserDto {

    public final UserPolicy getPolicy() {
        return this.Policy;
    }
    public final void setPolicy(UserPolicy value) {
        this.Policy = value;
    }
    private UserPolicy Policy = new UserPolicy();
}
