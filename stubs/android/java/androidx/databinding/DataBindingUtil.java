/*
 * Stand-in for the data binding runtime (androidx.databinding), which is not served here.
 * Only what the app uses: inflate.
 *
 * How a layout finds its binding class: there is no data binding compiler to generate the
 * layout-to-binding mapping, so the root view of a bound layout names its binding class in its
 * tag, e.g. android:tag="nl.torvira.sscict.serviceinfo.databinding.DisruptionItemBinding", and the
 * binding class has a static bind(View) that returns the binding for that root (as generated
 * binding classes do).
 */
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DataBindingUtil {

    private DataBindingUtil() {
    }

    /**
     * Inflates the layout and returns its binding. With attachToParent the layout is added to
     * parent, and the binding is made for the added root.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(layoutId, parent, attachToParent);
        if (attachToParent && parent != null) {
            // inflate returned the parent; the layout's root is the child just added.
            root = parent.getChildAt(parent.getChildCount() - 1);
        }

        Object tag = root.getTag();
        if (!(tag instanceof String) || ((String) tag).isEmpty()) {
            throw new IllegalArgumentException("Layout " + layoutName(inflater, layoutId)
                    + " names no binding class in the android:tag of its root view");
        }
        String bindingClassName = (String) tag;
        // The tag is only the marker for this lookup; generated bindings clear their tags too.
        root.setTag(null);

        try {
            Class<?> bindingClass = loadClass(bindingClassName);
            Method bind = bindingClass.getMethod("bind", View.class);
            return (T) bind.invoke(null, root);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException("Binding " + bindingClassName + " failed", cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No binding class " + bindingClassName + " with a static bind(View) for layout "
                    + layoutName(inflater, layoutId), e);
        }
    }

    private static Class<?> loadClass(String name) throws ClassNotFoundException {
        try {
            return Class.forName(name, true, DataBindingUtil.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
            if (contextLoader == null) {
                throw e;
            }
            return Class.forName(name, true, contextLoader);
        }
    }

    private static String layoutName(LayoutInflater inflater, int layoutId) {
        try {
            return inflater.getContext().getResources().getResourceEntryName(layoutId);
        } catch (RuntimeException e) {
            return "0x" + Integer.toHexString(layoutId);
        }
    }
}
