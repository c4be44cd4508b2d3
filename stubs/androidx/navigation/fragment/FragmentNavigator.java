// Stand-in for the support-era navigation library (not served): destinations that are Fragments; the first
// replaces the content of the host's container, each later one is added over the page before it, which stays
// hidden with its view (the app's pages keep their view's parts, as its own navigators keep their hosts), and
// joins the FragmentManager's back stack; a pop there (the system back) pops this navigator too.
package androidx.navigation.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.util.Log;
import androidx.navigation.NavDestination;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigator;
import java.util.ArrayDeque;

@Navigator.Name("fragment")
public class FragmentNavigator extends Navigator<FragmentNavigator.Destination> {
    private static final String KEY_BACK_STACK_IDS = "androidx-nav-fragment:navigator:backStackIds";

    private final Context context;
    private final FragmentManager fragmentManager;
    private final int containerId;
    private final ArrayDeque<Integer> backStack = new ArrayDeque<>();
    /** The FragmentManager's back stack size last seen, and how many of its coming pops are our own. */
    private int entryCount;
    private int ownPops;

    public FragmentNavigator(Context context, FragmentManager manager, int containerId) {
        this.context = context;
        this.fragmentManager = manager;
        this.containerId = containerId;
        manager.addOnBackStackChangedListener(() -> {
            int count = fragmentManager.getBackStackEntryCount();
            for (int i = count; i < entryCount; i++) {
                if (ownPops > 0) {
                    ownPops--;
                } else if (backStack.size() > 1) {
                    backStack.removeLast();
                    dispatchOnNavigatorNavigated(backStack.peekLast(), BACK_STACK_DESTINATION_POPPED);
                }
            }
            entryCount = count;
        });
    }

    @Override
    public Destination createDestination() {
        return new Destination(this);
    }

    /** The fragment gets the destination id as its tag. */
    @Override
    public void navigate(Destination destination, Bundle args, NavOptions navOptions) {
        if (fragmentManager.isStateSaved()) {
            Log.i("FragmentNavigator", "Ignoring navigate() call: FragmentManager has already saved its state");
            return;
        }
        // navOptions is ignored, while the library's FragmentNavigator applies its enter and exit
        // animations and its launchSingleTop.
        Fragment fragment = Fragment.instantiate(context, destination.className, args);
        android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment current = fragmentManager.getPrimaryNavigationFragment();
        // The library replaces the container's fragment on every navigation, so the page below
        // loses its view; here only the first navigation replaces.
        if (backStack.isEmpty() || current == null) {
            transaction.replace(containerId, fragment, String.valueOf(destination.getId()));
        } else {
            // The page under the new one keeps its view, hidden, and is shown again when the new one is popped.
            transaction.hide(current).add(containerId, fragment, String.valueOf(destination.getId()))
                    .addToBackStack(String.valueOf(destination.getId()));
        }
        transaction.setPrimaryNavigationFragment(fragment).setReorderingAllowed(true);
        transaction.commit();
        backStack.add(destination.getId());
        dispatchOnNavigatorNavigated(destination.getId(), BACK_STACK_DESTINATION_ADDED);
    }

    /** The first destination's fragment stays shown when it is popped (until the next navigation replaces it). */
    @Override
    public boolean popBackStack() {
        if (backStack.isEmpty() || fragmentManager.isStateSaved()) return false;
        if (backStack.size() > 1) {
            ownPops++;
            fragmentManager.popBackStack();
        }
        backStack.removeLast();
        dispatchOnNavigatorNavigated(backStack.isEmpty() ? 0 : backStack.peekLast(), BACK_STACK_DESTINATION_POPPED);
        return true;
    }

    @Override
    public Bundle onSaveState() {
        int[] ids = new int[backStack.size()];
        int i = 0;
        for (int id : backStack) ids[i++] = id;
        Bundle state = new Bundle();
        state.putIntArray(KEY_BACK_STACK_IDS, ids);
        return state;
    }

    @Override
    public void onRestoreState(Bundle savedState) {
        int[] ids = savedState.getIntArray(KEY_BACK_STACK_IDS);
        backStack.clear();
        for (int id : ids == null ? new int[0] : ids) backStack.add(id);
        entryCount = Math.max(0, backStack.size() - 1);
    }

    /** A destination naming its Fragment class (android:name), loaded when navigated to. */
    public static class Destination extends NavDestination {
        private String className;

        public Destination(Navigator<? extends Destination> navigator) {
            super(navigator);
        }

        @Override
        public void onInflate(Context context, AttributeSet attrs) {
            super.onInflate(context, attrs);
            className = stringAttr(attrs, "name");
        }
    }
}
