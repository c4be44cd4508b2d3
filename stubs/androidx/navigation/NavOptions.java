// Stand-in for the support-era navigation library (not served): how an action navigates (what it pops first).
package androidx.navigation;

/**
 * Unlike the library's NavOptions, no launchSingleTop or animations are kept.
 */
public final class NavOptions {
    final int popUpTo;
    final boolean popUpToInclusive;

    NavOptions(int popUpTo, boolean popUpToInclusive) {
        this.popUpTo = popUpTo;
        this.popUpToInclusive = popUpToInclusive;
    }
}
