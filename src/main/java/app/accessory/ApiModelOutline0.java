package app.accessory;

/**
 * Static pass-throughs to framework and AndroidX calls, grouped here so callers avoid referencing
 * newer API types directly. Each method only forwards its arguments and returns the result
 * unchanged.
 */
public final class ApiModelOutline0 {
    public static android.app.job.JobWorkItem newJobWorkItem(android.content.Intent intent) {
        return new android.app.job.JobWorkItem(intent);
    }

    /**
     * Reads the compound-drawable tint list, not the view's background tint. There is one overload
     * per AppCompat view type because the method is declared on each concrete class.
     */
    public static android.content.res.ColorStateList getTintList(androidx.appcompat.widget.AppCompatAutoCompleteTextView appCompatAutoCompleteTextView) {
        return appCompatAutoCompleteTextView.getCompoundDrawableTintList();
    }

    public static android.content.res.ColorStateList getTintList(androidx.appcompat.widget.AppCompatButton appCompatButton) {
        return appCompatButton.getCompoundDrawableTintList();
    }

    public static android.content.res.ColorStateList getTintList(androidx.appcompat.widget.AppCompatCheckBox appCompatCheckBox) {
        return appCompatCheckBox.getCompoundDrawableTintList();
    }

    public static android.content.res.ColorStateList getTintList(androidx.appcompat.widget.AppCompatCheckedTextView appCompatCheckedTextView) {
        return appCompatCheckedTextView.getCompoundDrawableTintList();
    }

    public static android.content.res.ColorStateList getTintList(androidx.appcompat.widget.AppCompatEditText appCompatEditText) {
        return appCompatEditText.getCompoundDrawableTintList();
    }

    public static android.content.res.ColorStateList getTintList(androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView appCompatMultiAutoCompleteTextView) {
        return appCompatMultiAutoCompleteTextView.getCompoundDrawableTintList();
    }

    public static android.content.res.ColorStateList getTintList(androidx.appcompat.widget.AppCompatRadioButton appCompatRadioButton) {
        return appCompatRadioButton.getCompoundDrawableTintList();
    }

    public static android.content.res.ColorStateList getTintList(androidx.appcompat.widget.AppCompatTextView appCompatTextView) {
        return appCompatTextView.getCompoundDrawableTintList();
    }

    public static android.content.res.ColorStateList getTintList(androidx.appcompat.widget.AppCompatToggleButton appCompatToggleButton) {
        return appCompatToggleButton.getCompoundDrawableTintList();
    }

    /**
     * Tint mode counterpart to the getTintList overloads; it reads the compound-drawable blend
     * mode for each widget type.
     */
    public static android.graphics.PorterDuff.Mode getTintMode(androidx.appcompat.widget.AppCompatAutoCompleteTextView appCompatAutoCompleteTextView) {
        return appCompatAutoCompleteTextView.getCompoundDrawableTintMode();
    }

    public static android.graphics.PorterDuff.Mode getTintMode(androidx.appcompat.widget.AppCompatButton appCompatButton) {
        return appCompatButton.getCompoundDrawableTintMode();
    }

    public static android.graphics.PorterDuff.Mode getTintMode(androidx.appcompat.widget.AppCompatCheckBox appCompatCheckBox) {
        return appCompatCheckBox.getCompoundDrawableTintMode();
    }

    public static android.graphics.PorterDuff.Mode getTintMode(androidx.appcompat.widget.AppCompatCheckedTextView appCompatCheckedTextView) {
        return appCompatCheckedTextView.getCompoundDrawableTintMode();
    }

    public static android.graphics.PorterDuff.Mode getTintMode(androidx.appcompat.widget.AppCompatEditText appCompatEditText) {
        return appCompatEditText.getCompoundDrawableTintMode();
    }

    public static android.graphics.PorterDuff.Mode getTintMode(androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView appCompatMultiAutoCompleteTextView) {
        return appCompatMultiAutoCompleteTextView.getCompoundDrawableTintMode();
    }

    public static android.graphics.PorterDuff.Mode getTintMode(androidx.appcompat.widget.AppCompatRadioButton appCompatRadioButton) {
        return appCompatRadioButton.getCompoundDrawableTintMode();
    }

    public static android.graphics.PorterDuff.Mode getTintMode(androidx.appcompat.widget.AppCompatTextView appCompatTextView) {
        return appCompatTextView.getCompoundDrawableTintMode();
    }

    public static android.graphics.PorterDuff.Mode getTintMode(androidx.appcompat.widget.AppCompatToggleButton appCompatToggleButton) {
        return appCompatToggleButton.getCompoundDrawableTintMode();
    }

    /**
     * Builds a MediaSession with the given tag and extras bundle.
     */
    public static android.media.session.MediaSession createMediaSession(android.content.Context context, java.lang.String string, android.os.Bundle extras) {
        return new android.media.session.MediaSession(context, string, extras);
    }

    /**
     * Returns the exception without throwing it; the caller decides whether to throw.
     */
    public static android.view.inspector.InspectionCompanion.UninitializedPropertyMapException newUninitializedPropertyMapException() {
        return new android.view.inspector.InspectionCompanion.UninitializedPropertyMapException();
    }

    public static android.window.OnBackInvokedDispatcher getOnBackInvokedDispatcher(androidx.activity.ComponentDialog componentDialog) {
        return componentDialog.getOnBackInvokedDispatcher();
    }

    /**
     * Writes the public colorMode field directly, so the caller must pass a valid packed
     * color-mode value.
     */
    public static void setColorMode(android.content.res.Configuration configuration, int colorMode) {
        configuration.colorMode = colorMode;
    }

    /**
     * Forwards styled-attribute data to the layout for inspection; the TypedArray stays owned by
     * the caller, which is still responsible for recycling it.
     */
    public static void saveAttributeDataForStyleable(androidx.coordinatorlayout.widget.CoordinatorLayout coordinatorLayout, android.content.Context context, int[] styleable, android.util.AttributeSet attributeSet, android.content.res.TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        coordinatorLayout.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }
}
