// Stand-in for the support-era navigation library (not served): a Fragment owning a NavController whose
// Fragment destinations go into this fragment's own view; app:navGraph and app:defaultNavHost when
// declared in a layout.
package androidx.navigation.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.navigation.NavController;
import androidx.navigation.NavHost;
import androidx.navigation.Navigation;
import androidx.navigation.Navigator;

public class NavHostFragment extends Fragment implements NavHost {
    private static final String KEY_GRAPH_ID = "android-support-nav:fragment:graphId";
    private static final String KEY_NAV_STATE = "android-support-nav:fragment:navControllerState";
    private static final String KEY_DEFAULT_NAV_HOST = "android-support-nav:fragment:defaultHost";

    private NavController navController;
    private int graphId;
    private boolean defaultNavHost;

    /** The controller of the nearest NavHostFragment among the fragment and its parents, else of its view. */
    public static NavController findNavController(Fragment fragment) {
        // Checks only the fragments themselves; the library also takes the primary navigation
        // fragment of each one's FragmentManager when that is a NavHostFragment.
        for (Fragment f = fragment; f != null; f = f.getParentFragment()) {
            if (f instanceof NavHostFragment) return ((NavHostFragment) f).getNavController();
        }
        if (fragment.getView() != null) return Navigation.findNavController(fragment.getView());
        throw new IllegalStateException("Fragment " + fragment + " does not have a NavController set");
    }

    @Override
    public NavController getNavController() {
        if (navController == null) throw new IllegalStateException("NavController is not available before onCreate()");
        return navController;
    }

    /** setGraph: the graph shown from onCreate on (at once when already created). */
    public void a(int graphResId) {
        if (navController != null) {
            navController.setGraph(graphResId);
            return;
        }
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        args.putInt(KEY_GRAPH_ID, graphResId);
        setArguments(args);
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("navGraph".equals(attrs.getAttributeName(i))) graphId = attrs.getAttributeResourceValue(i, 0);
            if ("defaultNavHost".equals(attrs.getAttributeName(i))) defaultNavHost = attrs.getAttributeBooleanValue(i, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navController = new NavController(requireContext());
        navController.getNavigatorProvider().addNavigator(createFragmentNavigator());
        if (savedInstanceState != null) {
            navController.restoreState(savedInstanceState.getBundle(KEY_NAV_STATE));
            defaultNavHost = savedInstanceState.getBoolean(KEY_DEFAULT_NAV_HOST);
        }
        if (defaultNavHost) requireFragmentManager().beginTransaction().setPrimaryNavigationFragment(this).commit();
        int graph = getArguments() != null ? getArguments().getInt(KEY_GRAPH_ID, graphId) : graphId;
        if (graph != 0) navController.setGraph(graph);
    }

    protected Navigator<? extends FragmentNavigator.Destination> createFragmentNavigator() {
        return new FragmentNavigator(requireContext(), getChildFragmentManager(), getId());
    }

    /** The container of the destinations: a frame with this fragment's id, carrying the controller. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(getId());
        // The controller goes into the frame's plain tag, which this Navigation.findNavController
        // reads; the library sets it under a keyed tag once the view is created.
        frame.setTag(navController);
        return frame;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(KEY_NAV_STATE, navController.saveState());
        outState.putBoolean(KEY_DEFAULT_NAV_HOST, defaultNavHost);
    }
}
