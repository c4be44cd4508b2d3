// Stand-in for the support-era navigation library (android.arch.navigation, not served): a navigator moves
// between destinations of one kind and tells its listeners what it did to its back stack.
package androidx.navigation;

import android.os.Bundle;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Navigator<D extends NavDestination> {
    /** The element name this navigator's destinations have in a navigation XML file. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Name {
        String value();
    }

    public interface OnNavigatorNavigatedListener {
        void onNavigatorNavigated(Navigator navigator, int destId, int backStackEffect);
    }

    public static final int BACK_STACK_UNCHANGED = 0;
    public static final int BACK_STACK_DESTINATION_ADDED = 1;
    public static final int BACK_STACK_DESTINATION_POPPED = 2;

    private final CopyOnWriteArrayList<OnNavigatorNavigatedListener> listeners = new CopyOnWriteArrayList<>();

    public abstract D createDestination();

    public abstract void navigate(D destination, Bundle args, NavOptions navOptions);

    public abstract boolean popBackStack();

    public Bundle onSaveState() {
        return null;
    }

    public void onRestoreState(Bundle savedState) {
    }

    public final void addOnNavigatorNavigatedListener(OnNavigatorNavigatedListener listener) {
        listeners.addIfAbsent(listener);
    }

    public final void removeOnNavigatorNavigatedListener(OnNavigatorNavigatedListener listener) {
        listeners.remove(listener);
    }

    /** destId is the destination now on top (0 when none is left). */
    public final void dispatchOnNavigatorNavigated(int destId, int backStackEffect) {
        for (OnNavigatorNavigatedListener listener : listeners) {
            listener.onNavigatorNavigated(this, destId, backStackEffect);
        }
    }

    /** The @Name of the class or of its nearest named superclass. */
    static String nameOf(Class<?> navigatorClass) {
        // Superclasses are searched here; the library reads the annotation from the given class
        // only, so a subclass of a named navigator there needs its own @Navigator.Name.
        for (Class<?> c = navigatorClass; c != null; c = c.getSuperclass()) {
            Name name = c.getAnnotation(Name.class);
            if (name != null) return name.value();
        }
        throw new IllegalArgumentException("No @Navigator.Name annotation on " + navigatorClass.getSimpleName());
    }
}
