// Stand-in for the support-era navigation library (not served): finds the NavController of a view's host.
package androidx.navigation;

import android.view.View;

public final class Navigation {
    private Navigation() {
    }

    /** The controller set on the view or its nearest ancestor (a NavHostFragment's view carries its own). */
    public static NavController findNavController(View view) {
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            // Reads the plain tag; the library uses a keyed tag.
            Object tag = ((View) v).getTag();
            if (tag instanceof NavController) return (NavController) tag;
        }
        throw new IllegalStateException("View " + view + " does not have a NavController set");
    }
}
