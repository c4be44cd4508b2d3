// Stand-in for the support-era navigation library (not served), under the minified name the code uses:
// the plain destination a navigator creates with its provider (LavaFragmentNavigator's top-level tabs).
package androidx.navigation;

public class g extends NavDestination {
    public g(Navigator<? extends NavDestination> navigator, f navigatorProvider) {
        super(navigator);
    }
}
