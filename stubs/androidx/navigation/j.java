// Stand-in for the support-era navigation library (not served), under the minified name the code uses:
// NavDeepLink, a URI pattern whose {name} parts become string arguments.
package androidx.navigation;

import android.net.Uri;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class j {
    private final ArrayList<String> argNames = new ArrayList<>();
    private final Pattern pattern;

    public j(String uriPattern) {
        Matcher m = Pattern.compile("\\{(.+?)\\}").matcher(uriPattern);
        StringBuilder regex = new StringBuilder();
        int last = 0;
        while (m.find()) {
            argNames.add(m.group(1));
            regex.append(Pattern.quote(uriPattern.substring(last, m.start()))).append("([^/?#]+)");
            last = m.end();
        }
        // Everything outside the {name} parts is literal here; the library's deep link also
        // matches a pattern without a scheme behind http or https and takes .* as a wildcard.
        pattern = Pattern.compile(regex.append(Pattern.quote(uriPattern.substring(last))).toString());
    }

    /** Whether the URI matches the pattern. */
    public boolean a(Uri deepLink) {
        return pattern.matcher(deepLink.toString()).matches();
    }

    /** The arguments the URI gives, null if it does not match. */
    public Bundle b(Uri deepLink) {
        Matcher m = pattern.matcher(deepLink.toString());
        if (!m.matches()) return null;
        Bundle args = new Bundle();
        for (int i = 0; i < argNames.size(); i++) {
            args.putString(argNames.get(i), Uri.decode(m.group(i + 1)));
        }
        return args;
    }
}
