// Stand-in for the support-era navigation library (not served): builds a NavGraph from a res/navigation XML
// file: the destinations (element name = navigator name), <argument>, <deepLink>, <action>, <include>.
package androidx.navigation;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Xml;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import java.io.IOException;

public final class NavInflater {
    private final Context context;
    private final f provider;

    public NavInflater(Context context, f navigatorProvider) {
        this.context = context;
        this.provider = navigatorProvider;
    }

    public NavGraph inflate(int graphResId) {
        XmlResourceParser parser = context.getResources().getXml(graphResId);
        try {
            int type;
            while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
            }
            NavDestination root = inflate(parser, Xml.asAttributeSet(parser));
            if (!(root instanceof NavGraph)) {
                throw new IllegalArgumentException("Root element <" + parser.getName() + "> is no <navigation>");
            }
            return (NavGraph) root;
        } catch (XmlPullParserException | IOException e) {
            throw new RuntimeException("Cannot read navigation graph " + graphResId, e);
        } finally {
            parser.close();
        }
    }

    private NavDestination inflate(XmlResourceParser parser, AttributeSet attrs)
            throws XmlPullParserException, IOException {
        NavDestination dest = provider.getNavigator(parser.getName()).createDestination();
        dest.onInflate(context, attrs);
        int depth = parser.getDepth();
        int type;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
            if (type != XmlPullParser.START_TAG || parser.getDepth() > depth + 1) continue;
            String name = parser.getName();
            if ("argument".equals(name)) {
                Bundle arg = argument(attrs);
                if (arg != null) dest.a(arg);
            } else if ("deepLink".equals(name)) {
                dest.addDeepLink(NavDestination.stringAttr(attrs, "uri"));
            } else if ("action".equals(name)) {
                dest.putAction(NavDestination.resourceAttr(attrs, "id"), action(parser, attrs));
            } else if ("include".equals(name)) {
                ((NavGraph) dest).addDestination(inflate(NavDestination.resourceAttr(attrs, "graph")));
            } else if (dest instanceof NavGraph) {
                ((NavGraph) dest).addDestination(inflate(parser, attrs));
            }
        }
        return dest;
    }

    private NavAction action(XmlResourceParser parser, AttributeSet attrs)
            throws XmlPullParserException, IOException {
        // Only popUpTo and popUpToInclusive are read, and NavOptions exist only when popUpTo is
        // set; the library's NavInflater also reads an action's launchSingleTop and its enter,
        // exit and pop animations.
        int popUpTo = NavDestination.resourceAttr(attrs, "popUpTo");
        NavAction action = new NavAction(NavDestination.resourceAttr(attrs, "destination"),
                popUpTo == 0 ? null : new NavOptions(popUpTo, NavDestination.booleanAttr(attrs, "popUpToInclusive")));
        int depth = parser.getDepth();
        int type;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
            if (type == XmlPullParser.START_TAG && "argument".equals(parser.getName())) {
                Bundle arg = argument(attrs);
                if (arg != null) action.args.putAll(arg);
            }
        }
        return action;
    }

    /** An <argument>'s default value by its argType (string when none), null when it has none. */
    private static Bundle argument(AttributeSet attrs) {
        String name = NavDestination.stringAttr(attrs, "name");
        String value = NavDestination.stringAttr(attrs, "defaultValue");
        if (value == null) return null;
        String type = NavDestination.stringAttr(attrs, "argType");
        Bundle bundle = new Bundle();
        if ("integer".equals(type)) bundle.putInt(name, Integer.parseInt(value));
        else if ("long".equals(type)) bundle.putLong(name, Long.parseLong(value));
        else if ("float".equals(type)) bundle.putFloat(name, Float.parseFloat(value));
        else if ("boolean".equals(type)) bundle.putBoolean(name, Boolean.parseBoolean(value));
        else bundle.putString(name, value);
        return bundle;
    }
}
