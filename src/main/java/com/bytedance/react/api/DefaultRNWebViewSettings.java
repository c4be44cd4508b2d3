/*
 * Settings whose safe-domain host list starts empty; the same mutable ArrayList is returned on
 * every call.
 */
package com.bytedance.react.api;

import java.util.ArrayList;
import java.util.List;

public class DefaultRNWebViewSettings implements RNWebViewSettings{
    private List<String> list = new ArrayList<>();

    public DefaultRNWebViewSettings() {

    }

    @Override
    public List<String> getSafeDomainHostList() {
        return list;
    }
}
