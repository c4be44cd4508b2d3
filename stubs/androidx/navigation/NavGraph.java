// Stand-in for the support-era navigation library (not served): a destination holding other destinations,
// entered at its start destination.
package androidx.navigation;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.SparseArray;

public class NavGraph extends NavDestination {
    private final SparseArray<NavDestination> nodes = new SparseArray<>();
    private int startDestination;

    public NavGraph(Navigator<? extends NavGraph> navigator) {
        super(navigator);
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs) {
        super.onInflate(context, attrs);
        startDestination = resourceAttr(attrs, "startDestination");
    }

    public final int getStartDestination() {
        return startDestination;
    }

    public final void setStartDestination(int startDestination) {
        this.startDestination = startDestination;
    }

    public final void addDestination(NavDestination node) {
        node.setParent(this);
        nodes.put(node.getId(), node);
    }

    /** The destination of that id in this graph or in the graphs it holds, null if none. */
    public final NavDestination findNode(int id) {
        // The library's findNode looks at direct children and then up through the parent graphs;
        // this stub looks down through nested graphs instead and never up.
        NavDestination node = nodes.get(id);
        for (int i = 0; node == null && i < nodes.size(); i++) {
            if (nodes.valueAt(i) instanceof NavGraph) node = ((NavGraph) nodes.valueAt(i)).findNode(id);
        }
        return node;
    }

    /** The first destination here or deeper with a deep link matching uri; its arguments go into args. */
    final NavDestination findDeepLink(Uri uri, Bundle args) {
        Bundle found = matchDeepLink(uri);
        if (found != null) {
            args.putAll(found);
            return this;
        }
        for (int i = 0; i < nodes.size(); i++) {
            NavDestination node = nodes.valueAt(i);
            if (node instanceof NavGraph) {
                NavDestination match = ((NavGraph) node).findDeepLink(uri, args);
                if (match != null) return match;
            } else if ((found = node.matchDeepLink(uri)) != null) {
                args.putAll(found);
                return node;
            }
        }
        return null;
    }
}

/** Enters a graph by navigating to its start destination. */
@Navigator.Name("navigation")
class NavGraphNavigator extends Navigator<NavGraph> {
    @Override
    public NavGraph createDestination() {
        return new NavGraph(this);
    }

    @Override
    public void navigate(NavGraph graph, Bundle args, NavOptions navOptions) {
        NavDestination start = graph.findNode(graph.getStartDestination());
        if (start == null) {
            throw new IllegalArgumentException("navigation destination " + graph.getStartDestination()
                    + " is not a direct child of this NavGraph");
        }
        start.a(args, navOptions);
    }

    @Override
    public boolean popBackStack() {
        return false;
    }
}
