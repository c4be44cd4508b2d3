// Stand-in for the vendor utility's minified WeakHandler name `d` (com.bytedance.common.utility, not served).
package com.bytedance.common.utility.collection;

import android.os.Looper;

public class d extends WeakHandler {
    public d(Looper looper, IHandler receiver) {
        super(looper, receiver);
    }
}
