// Stand-in for the Android data-binding runtime (not on Maven Central): inflates a layout and creates its
// binding class, found by the data-binding naming rule (layout activity_foo -> <package>.databinding.ActivityFooBinding,
// constructed from the root view).
package android.databinding;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;
import java.util.WeakHashMap;

public class DataBindingUtil {

    private static final Map<View, ViewDataBinding> bindings = new WeakHashMap<View, ViewDataBinding>();

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        View root = activity.getLayoutInflater().inflate(layoutId, null, false);
        activity.setContentView(root);
        return (T) bind(root, layoutId);
    }

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
                                                        boolean attachToParent) {
        View view = inflater.inflate(layoutId, parent, attachToParent);
        View root = attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : view;
        return (T) bind(root, layoutId);
    }

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T getBinding(View view) {
        return (T) bindings.get(view);
    }

    private static ViewDataBinding bind(View root, int layoutId) {
        String pkg = root.getResources().getResourcePackageName(layoutId);
        StringBuilder name = new StringBuilder(pkg).append(".databinding.");
        for (String part : root.getResources().getResourceEntryName(layoutId).split("_")) {
            name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        name.append("Binding");
        try {
            ViewDataBinding binding = (ViewDataBinding) Class.forName(name.toString())
                    .getConstructor(View.class).newInstance(root);
            bindings.put(root, binding);
            return binding;
        } catch (Exception e) {
            throw new IllegalStateException("no binding class " + name, e);
        }
    }
}
