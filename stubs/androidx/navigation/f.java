// Stand-in for the support-era navigation library (not served), under the minified name the code uses:
// NavigatorProvider, the navigators of a controller by their @Navigator.Name.
package androidx.navigation;

import java.util.HashMap;

public class f {
    final HashMap<String, Navigator<? extends NavDestination>> navigators = new HashMap<>();
    /** The owning controller's listener, given to every navigator added. */
    Navigator.OnNavigatorNavigatedListener listener;

    @SuppressWarnings("unchecked")
    public final <T extends Navigator<?>> T getNavigator(Class<T> navigatorClass) {
        return (T) getNavigator(Navigator.nameOf(navigatorClass));
    }

    public final Navigator<? extends NavDestination> getNavigator(String name) {
        Navigator<? extends NavDestination> navigator = navigators.get(name);
        if (navigator == null) {
            throw new IllegalStateException("Could not find Navigator with name \"" + name + "\"");
        }
        return navigator;
    }

    public final void addNavigator(Navigator<? extends NavDestination> navigator) {
        navigators.put(Navigator.nameOf(navigator.getClass()), navigator);
        if (listener != null) navigator.addOnNavigatorNavigatedListener(listener);
    }
}
