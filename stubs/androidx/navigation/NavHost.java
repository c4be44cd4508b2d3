// Stand-in for the support-era navigation library (not served): something that owns a NavController.
package androidx.navigation;

public interface NavHost {
    NavController getNavController();
}
