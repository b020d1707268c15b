/*
 * Stand-in for the data binding runtime (androidx.databinding), which is not served here.
 * Only what the app uses: the view models extend it; nothing observes them, so it has no members.
 */
package androidx.databinding;

/**
 * Base class of the view models.
 */
public class BaseObservable {

    public BaseObservable() {
    }
}
