/*
 * Static one-line helpers that each make a single framework call: they cast or type-test a
 * foreground-service start exception, read its message, construct remote-user info, an array set
 * or touch-delegate info, and set an editor's accepted content MIME types. Overloads share the
 * name m and differ by parameter types; the type test is named m_2 because its Object parameter
 * would clash with the cast.
 */
package androidx.leanback.app;

import android.app.ForegroundServiceStartNotAllowedException;
import android.media.session.MediaSessionManager;
import android.util.ArraySet;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.Map;

public final /* synthetic */ class FragmentUtil$$ExternalSyntheticApiModelOutline0 {
    /**
     * A non-null object of another type throws ClassCastException, while null is returned
     * unchanged.
     */
    public static /* synthetic */ ForegroundServiceStartNotAllowedException m(Object obj) {
        return (ForegroundServiceStartNotAllowedException) obj;
    }

    public static /* synthetic */ MediaSessionManager.RemoteUserInfo m(String packageName, int pid, int uid) {
        return new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    public static /* synthetic */ ArraySet m() {
        return new ArraySet();
    }

    public static /* synthetic */ AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static /* synthetic */ String m(ForegroundServiceStartNotAllowedException foregroundServiceStartNotAllowedException) {
        return foregroundServiceStartNotAllowedException.getMessage();
    }

    public static /* synthetic */ void m(EditorInfo editorInfo, String[] contentMimeTypes) {
        editorInfo.contentMimeTypes = contentMimeTypes;
    }

    /**
     * Returns false for null.
     */
    public static /* synthetic */ boolean m_2(Object obj) {
        return obj instanceof ForegroundServiceStartNotAllowedException;
    }
}
