/*
 * Plain holder with public fields, unset until the host fills them: a null package, version 0, and
 * not standalone.
 */
package com.bytedance.frameworks.plugin.dependency;

/**
 * A plugin as the host declares it: its package, the installed version, and whether it runs standalone
 * (its components are then not also reachable under the host's package).
 */
public class PluginAttribute {
    public String packageName;
    public int versionCode;
    public boolean standalone;
}
