/*
 * Keeps one process-wide registry of plugin attributes, reached through the getInstance singleton
 * and keyed by each attribute's packageName. A later put for the same package replaces the earlier
 * entry.
 */
package com.bytedance.frameworks.plugin.refactor;

import com.bytedance.frameworks.plugin.dependency.PluginAttribute;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The declared plugins, by package name.
 */
public class PluginAttributes {
    private static final PluginAttributes instance = new PluginAttributes();
    /**
     * A concurrent map lets threads register and look up at the same time. It rejects null keys,
     * which is why getAttribute checks for null first.
     */
    private final ConcurrentHashMap<String, PluginAttribute> attributes = new ConcurrentHashMap<>();

    public static PluginAttributes getInstance() {
        return instance;
    }

    public void putAttribute(PluginAttribute attribute) {
        attributes.put(attribute.packageName, attribute);
    }

    public PluginAttribute getAttribute(String packageName) {
        return packageName == null ? null : attributes.get(packageName);
    }
}
