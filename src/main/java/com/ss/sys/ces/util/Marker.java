/*
 * Empty interface that declares no methods or constants.
 */
package com.ss.sys.ces.util;

public interface Marker {
}
