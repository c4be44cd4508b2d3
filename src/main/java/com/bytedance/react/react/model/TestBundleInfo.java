/*
 * Bundle description that always loads index.bundle, with asset version -1 and a download path
 * that the base class nests under the module name.
 */
package com.bytedance.react.react.model;

public class TestBundleInfo extends ReactBundleInfo {

    private static final String RN_BUNDLE_FILE_NAME = "index.bundle";

    private String moduleName;

    public TestBundleInfo(String moduleName) {
        super( -1 );
        this.moduleName = moduleName;
    }

    @Override
    public String getModuleName() {
        return moduleName;
    }

    @Override
    public String getFileName() {
        return RN_BUNDLE_FILE_NAME;
    }
}
