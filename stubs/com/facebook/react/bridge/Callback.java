/* Stand-in for React Native's runtime (com.facebook.react), a host that cannot run on the JVM: only the members the project calls; its JS never runs. */
package com.facebook.react.bridge;

/** A JS callback: the arguments it is invoked with are what the page would receive. */
public interface Callback {
    void invoke(Object... args);
}
