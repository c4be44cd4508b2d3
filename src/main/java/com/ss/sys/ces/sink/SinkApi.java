/*
 * Setter-only contract for a limit, a token, tagged values and an enabled flag.
 */
package com.ss.sys.ces.sink;

public interface SinkApi {
	void setLimit(int limit);

	void setToken(String token);

	void putValue(String tag, String value);

	void setEnabled(boolean enabled);
}
