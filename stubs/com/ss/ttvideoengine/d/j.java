// Stand-in for the vendor's video engine (com.ss.ttvideoengine, not served): the network client type the engine takes (minified d.j).
package com.ss.ttvideoengine.d;

public interface j {
}
