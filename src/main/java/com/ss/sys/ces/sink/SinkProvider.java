/*
 * Lazily builds one shared SinkApi through SdkCore with double-checked locking; later calls ignore
 * their arguments.
 */
package com.ss.sys.ces.sink;

import android.content.Context;

import com.ss.sys.ces.SdkCore;

public class SinkProvider {
	private static SinkApi sink;
	
	public static SinkApi getSink(Context context, long AppID) {
		if (sink == null) {
			synchronized (SinkProvider.class) {
				if (sink == null) {
					sink = SdkCore.createSink(context, AppID);
				}
			}
		}
		return sink;
	}
}
