/*
 * User permission flags; camera upload is allowed by default until setAllowCameraUpload(false) is
 * called.
 */
package com.zendenex.app.model.users;

public class UserPolicy   {
    public final boolean getAllowCameraUpload()   {
        return this.AllowCameraUpload;
    }
    public final void setAllowCameraUpload(boolean value)   {
        this.AllowCameraUpload = value;
    }
    private boolean AllowCameraUpload = true;
}
