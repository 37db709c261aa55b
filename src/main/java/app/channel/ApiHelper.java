/*
 * Static wrappers that pass each call straight to a Material component, a platform view method or
 * a constructor, and return its result unchanged. Callers use them for autofill structure on
 * TextInputLayout, handwriting settings on SearchBar, focus highlight on NavigationBarItemView,
 * root window insets on the snackbar layout, and to build file-system exceptions and notification
 * channels. Two methods have empty bodies.
 */
package app.channel;

import android.app.NotificationChannel;
import android.view.ViewStructure;
import android.view.WindowInsets;
import android.view.autofill.AutofillId;

import com.google.android.material.navigation.NavigationBarItemView;
import com.google.android.material.search.SearchBar;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.textfield.TextInputLayout;

import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;

public final class ApiHelper {
    public static void onProvideAutofillStructure(TextInputLayout v, ViewStructure structure, int flags) {
        v.onProvideAutofillStructure(structure, flags);
    }

    public static AutofillId getAutofillId(TextInputLayout v) {
        return v.getAutofillId();
    }

    public static void onProvideAutofillVirtualStructure(TextInputLayout v, ViewStructure structure, int flags) {
        v.onProvideAutofillVirtualStructure(structure, flags);
    }

    public static void setHandwritingBoundsOffsets(SearchBar v, float left, float top, float right, float bottom) {
        v.setHandwritingBoundsOffsets(left, top, right, bottom);
    }

    public static void setHandwritingDelegatorCallback(SearchBar v, Runnable deelgatorCallback) {
        v.setHandwritingDelegatorCallback(deelgatorCallback);
    }

    public static void setDefaultFocusHighlightEnabled(NavigationBarItemView v, boolean defaultFocusHighlightEnabled) {
        v.setDefaultFocusHighlightEnabled(defaultFocusHighlightEnabled);
    }

    public static void noOp() {
    }

    public static void noOp2() {
    }

    /**
     * Only builds the exception and does not throw it, so the caller decides whether to throw it
     * or pass it on.
     */
    public static FileSystemLoopException newFileSystemLoopException(String file) {
        return new FileSystemLoopException(file);
    }

    public static FileSystemException newFileSystemException(String file) {
        return new FileSystemException(file);
    }

    /**
     * The NotificationChannel class exists only from API level 26, so callers must check the
     * device level before calling this.
     */
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * The platform returns null when the view is not attached to a window, so callers must handle
     * a null result.
     */
    public static WindowInsets getRootWindowInsets(BaseTransientBottomBar.SnackbarBaseLayout view) {
        return view.getRootWindowInsets();
    }
}
