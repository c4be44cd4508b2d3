/*
 * Reports whether a share finished with success or error.
 */
package com.bytedance.react.api;

public interface ShareCallback {
	void onSuccess();
	void onError();
}
