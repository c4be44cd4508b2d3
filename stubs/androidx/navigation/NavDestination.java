// Stand-in for the support-era navigation library (not served): one screen of a navigation graph, with its
// id, default arguments, actions and deep links.
package androidx.navigation;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.SparseArray;
import java.util.ArrayList;

public class NavDestination {
    private final Navigator<? extends NavDestination> navigator;
    private NavGraph parent;
    private int id;
    private Bundle defaultArgs;
    private final SparseArray<NavAction> actions = new SparseArray<>();
    /** The deep links; created on the first one (the tree's *DeepLinkDestination classes reach it by name). */
    private ArrayList<j> f;

    public NavDestination(Navigator<? extends NavDestination> navigator) {
        this.navigator = navigator;
    }

    /** Reads this destination's attributes from its element in a navigation XML file. */
    public void onInflate(Context context, AttributeSet attrs) {
        // Only the id is read here; the library also reads the label attribute.
        id = resourceAttr(attrs, "id");
    }

    /** Index of the attribute with that name (whatever its namespace), -1 if absent. */
    private static int attrIndex(AttributeSet attrs, String name) {
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (name.equals(attrs.getAttributeName(i))) return i;
        }
        return -1;
    }

    protected static int resourceAttr(AttributeSet attrs, String name) {
        int i = attrIndex(attrs, name);
        return i < 0 ? 0 : attrs.getAttributeResourceValue(i, 0);
    }

    protected static String stringAttr(AttributeSet attrs, String name) {
        int i = attrIndex(attrs, name);
        return i < 0 ? null : attrs.getAttributeValue(i);
    }

    protected static boolean booleanAttr(AttributeSet attrs, String name) {
        int i = attrIndex(attrs, name);
        return i >= 0 && attrs.getAttributeBooleanValue(i, false);
    }

    public final Navigator<? extends NavDestination> getNavigator() {
        return navigator;
    }

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final NavGraph getParent() {
        return parent;
    }

    final void setParent(NavGraph parent) {
        this.parent = parent;
    }

    /** Adds to the arguments every navigation to this destination starts from. */
    public final void a(Bundle args) {
        if (defaultArgs == null) defaultArgs = new Bundle();
        defaultArgs.putAll(args);
    }

    public void addDeepLink(String uriPattern) {
        if (f == null) f = new ArrayList<>();
        f.add(new j(uriPattern));
    }

    /** The arguments of this destination's first deep link that matches, null if none does. */
    final Bundle matchDeepLink(Uri uri) {
        if (f == null) return null;
        for (j link : f) {
            Bundle args = link.b(uri);
            if (args != null) return args;
        }
        return null;
    }

    final void putAction(int actionId, NavAction action) {
        actions.put(actionId, action);
    }

    /** The action of that id here, else on the enclosing graphs. */
    final NavAction getAction(int actionId) {
        NavAction action = actions.get(actionId);
        return action != null || parent == null ? action : parent.getAction(actionId);
    }

    /** Ids from the outermost graph down to this destination. */
    public final int[] buildDeepLinkIds() {
        int depth = 0;
        for (NavDestination d = this; d != null; d = d.parent) depth++;
        int[] ids = new int[depth];
        // Every level goes in, outermost graph first, whereas the library leaves out each
        // destination that is its parent graph's start destination.
        for (NavDestination d = this; d != null; d = d.parent) ids[--depth] = d.id;
        return ids;
    }

    /** Navigates to this destination through its navigator, the default arguments under args. */
    @SuppressWarnings("unchecked")
    public final void a(Bundle args, NavOptions navOptions) {
        Bundle all = new Bundle();
        if (defaultArgs != null) all.putAll(defaultArgs);
        if (args != null) all.putAll(args);
        ((Navigator<NavDestination>) navigator).navigate(this, all, navOptions);
    }
}

/** Where an action leads and how; its arguments come before the caller's. */
final class NavAction {
    final int destinationId;
    final NavOptions navOptions;
    final Bundle args = new Bundle();

    NavAction(int destinationId, NavOptions navOptions) {
        this.destinationId = destinationId;
        this.navOptions = navOptions;
    }
}
