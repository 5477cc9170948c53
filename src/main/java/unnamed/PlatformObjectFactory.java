/*
 * Wraps the construction of several Android framework objects, one inset lookup and one field
 * write behind static methods, each a single call or assignment with no shared state or call
 * order.
 */
package unnamed;

import android.app.Notification;
import android.media.session.MediaSessionManager;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.Map;

/**
 * Static helpers that create or access platform API objects.
 */
public final class PlatformObjectFactory {

    public static Notification.DecoratedMediaCustomViewStyle newDecoratedMediaStyle() {
        return new Notification.DecoratedMediaCustomViewStyle();
    }

    public static MediaSessionManager.RemoteUserInfo newRemoteUserInfo(
            String packageName, int pid, int uid) {
        return new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    public static WindowInsets getRootWindowInsets(DrawerLayout drawerLayout) {
        // The view reports null here while it is not attached to a window.
        return drawerLayout.getRootWindowInsets();
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo newTouchDelegateInfo(Map targets) {
        // Targets is forwarded as given; the framework constructor maps touch regions to delegate
        // views.
        return new AccessibilityNodeInfo.TouchDelegateInfo(targets);
    }

    public static void setContentMimeTypes(EditorInfo editorInfo, String[] contentMimeTypes) {
        // Stores the caller's array reference rather than a copy, so later edits to that array
        // show through this EditorInfo.
        editorInfo.contentMimeTypes = contentMimeTypes;
    }
}
