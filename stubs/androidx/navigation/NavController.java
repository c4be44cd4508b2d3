// Stand-in for the support-era navigation library (not served): runs a graph. Its back stack follows what
// the navigators report; actions, popUpTo, deep links and saved state are handled here.
package androidx.navigation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import java.util.ArrayDeque;
import java.util.Map;

public class NavController {
    static final String KEY_DEEP_LINK_INTENT = "android-support-nav:controller:deepLinkIntent";
    private static final String KEY_BACK_STACK_IDS = "android-support-nav:controller:backStackIds";

    private final Context context;
    private final f provider = new f();
    private final ArrayDeque<NavDestination> backStack = new ArrayDeque<>();
    private NavGraph graph;
    private Bundle savedState;

    public NavController(Context context) {
        this.context = context;
        provider.listener = (navigator, destId, backStackEffect) -> {
            if (backStackEffect == Navigator.BACK_STACK_DESTINATION_POPPED) {
                backStack.pollLast();
                while (!backStack.isEmpty() && backStack.peekLast().getId() != destId) backStack.removeLast();
                return;
            }
            if (backStackEffect == Navigator.BACK_STACK_UNCHANGED) backStack.pollLast();
            NavDestination node = b(destId);
            if (node != null) backStack.add(node);
        };
        provider.addNavigator(new NavGraphNavigator());
        provider.addNavigator(new b(context));
    }

    public f getNavigatorProvider() {
        return provider;
    }

    public NavGraph getGraph() {
        return graph;
    }

    public void setGraph(int graphResId) {
        setGraph(new NavInflater(context, provider).inflate(graphResId));
    }

    /** Shows the graph's start destination, or, after a restore, the back stack that was saved. */
    public void setGraph(NavGraph graph) {
        this.graph = graph;
        backStack.clear();
        // Unlike the library, which first tries the activity intent's deep link, this stub always
        // goes to the start destination when nothing was saved.
        if (savedState == null) {
            graph.a(null, null);
            return;
        }
        for (Map.Entry<String, Navigator<? extends NavDestination>> e : provider.navigators.entrySet()) {
            Bundle state = savedState.getBundle(e.getKey());
            if (state != null) e.getValue().onRestoreState(state);
        }
        int[] ids = savedState.getIntArray(KEY_BACK_STACK_IDS);
        for (int id : ids == null ? new int[0] : ids) {
            if (b(id) != null) backStack.add(b(id));
        }
        savedState = null;
    }

    public Bundle saveState() {
        Bundle state = new Bundle();
        for (Map.Entry<String, Navigator<? extends NavDestination>> e : provider.navigators.entrySet()) {
            Bundle navigatorState = e.getValue().onSaveState();
            if (navigatorState != null) state.putBundle(e.getKey(), navigatorState);
        }
        int[] ids = new int[backStack.size()];
        int i = 0;
        for (NavDestination node : backStack) ids[i++] = node.getId();
        state.putIntArray(KEY_BACK_STACK_IDS, ids);
        return state;
    }

    /** Taken up by the next setGraph. */
    public void restoreState(Bundle state) {
        savedState = state;
    }

    /** findDestination: the graph or the destination of that id in it, null if none. */
    public NavDestination b(int destinationId) {
        if (graph == null) return null;
        return graph.getId() == destinationId ? graph : graph.findNode(destinationId);
    }

    public void navigate(int resId) {
        navigate(resId, null, null);
    }

    public void navigate(int resId, Bundle args) {
        navigate(resId, args, null);
    }

    /** resId is an action of the current destination (or of its graphs) or a destination id. */
    public void navigate(int resId, Bundle args, NavOptions navOptions) {
        NavDestination current = backStack.isEmpty() ? graph : backStack.peekLast();
        if (current == null) throw new IllegalStateException("no current navigation node");
        NavAction action = current.getAction(resId);
        int destId = resId;
        Bundle all = new Bundle();
        if (action != null) {
            destId = action.destinationId;
            if (navOptions == null) navOptions = action.navOptions;
            all.putAll(action.args);
        }
        if (args != null) all.putAll(args);
        if (destId == 0 && navOptions != null) {
            popBackStack(navOptions.popUpTo, navOptions.popUpToInclusive);
            return;
        }
        NavDestination node = b(destId);
        if (node == null) {
            throw new IllegalArgumentException("navigation destination " + resId + " is unknown to this NavController");
        }
        if (navOptions != null) popBackStack(navOptions.popUpTo, navOptions.popUpToInclusive);
        node.a(all, navOptions);
    }

    public boolean popBackStack() {
        return !backStack.isEmpty() && popBackStack(backStack.peekLast().getId(), true);
    }

    /** Pops down to the destination of that id (it too when inclusive); false if nothing was popped. */
    public boolean popBackStack(int destinationId, boolean inclusive) {
        boolean onStack = false;
        for (NavDestination node : backStack) onStack |= node.getId() == destinationId;
        boolean popped = false;
        while (onStack && !backStack.isEmpty()) {
            NavDestination top = backStack.peekLast();
            boolean last = top.getId() == destinationId;
            if ((last && !inclusive) || !top.getNavigator().popBackStack()) break;
            if (backStack.peekLast() == top) backStack.removeLast();
            popped = true;
            if (last) break;
        }
        return popped;
    }

    /** navigateUp: back to the destination under the current one; false on the first one. */
    public boolean c() {
        // With one destination on the stack this returns false, where the library may instead
        // start the task of the parent destination.
        return backStack.size() > 1 && popBackStack();
    }

    /**
     * handleDeepLink: navigates to the destination whose deep link matches the intent's data, with the
     * link's arguments, the intent's extras and the intent itself (KEY_DEEP_LINK_INTENT).
     */
    public boolean a(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        Bundle args = new Bundle();
        NavDestination node = uri == null || graph == null ? null : graph.findDeepLink(uri, args);
        if (node == null) return false;
        if (intent.getExtras() != null) args.putAll(intent.getExtras());
        args.putParcelable(KEY_DEEP_LINK_INTENT, intent);
        // Unlike the library, which looks at the intent's task flags and enters each enclosing
        // graph on the way, this stub navigates straight to the matching destination.
        node.a(args, null);
        return true;
    }
}
