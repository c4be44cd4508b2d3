// Stand-in for the support-era navigation library (not served), under the minified name the code uses:
// ActivityNavigator; its destinations (b.a) are activities started with the arguments as extras.
package androidx.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;

@Navigator.Name("activity")
public class b extends Navigator<b.a> {
    private final Context context;

    public b(Context context) {
        this.context = context;
    }

    @Override
    public a createDestination() {
        return new a(this);
    }

    /** The activity is started; it is no entry of the controller's back stack. */
    @Override
    public void navigate(a destination, Bundle args, NavOptions navOptions) {
        // navOptions is ignored here, while the library's ActivityNavigator applies its single-top
        // flag and animations to the started activity.
        Intent intent = new Intent().setClassName(context, destination.className);
        if (args != null) intent.putExtras(args);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public boolean popBackStack() {
        return false;
    }

    public static class a extends NavDestination {
        private String className;

        public a(Navigator<? extends a> navigator) {
            super(navigator);
        }

        @Override
        public void onInflate(Context context, AttributeSet attrs) {
            super.onInflate(context, attrs);
            className = stringAttr(attrs, "name");
        }
    }
}
