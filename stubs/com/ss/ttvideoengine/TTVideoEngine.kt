// Stand-in for the vendor's video engine (com.ss.ttvideoengine, not served): TTVideoEngine is the engine class e_2.
package com.ss.ttvideoengine

typealias TTVideoEngine = e_2
