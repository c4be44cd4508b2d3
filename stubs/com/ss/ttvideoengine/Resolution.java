// Stand-in for the vendor's video engine (com.ss.ttvideoengine, not served): the stream resolutions.
package com.ss.ttvideoengine;

public enum Resolution { Standard, High, SuperHigh, ExtremelyHigh }
