/*
 * Stand-in for the data binding runtime (androidx.databinding), which is not served here.
 * Only what the app and its binding classes use.
 */
package androidx.databinding;

import android.view.View;

/**
 * Base of the binding classes: holds the root view of the bound layout.
 */
public abstract class ViewDataBinding {

    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
