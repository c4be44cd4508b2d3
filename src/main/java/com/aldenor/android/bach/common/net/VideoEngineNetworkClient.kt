package com.aldenor.android.bach.common.net

/**
 * The network client handed to the video engines: the engine fetches its play info through it.
 */
class VideoEngineNetworkClient : com.ss.ttvideoengine.d.j
