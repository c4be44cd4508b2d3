// Stand-in for the support-era navigation library (not served), under the minified name the code uses:
// the activity-level NavHost, whose c() gives its controller.
package androidx.navigation;

public interface o extends NavHost {
    default NavController c() {
        return getNavController();
    }
}
