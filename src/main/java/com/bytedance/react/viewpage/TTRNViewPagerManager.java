/*
 * Registers the support ViewPager with React Native under the name getName returns; JavaScript
 * must use that exact string.
 */
package com.bytedance.react.viewpage;

import android.support.v4.view.ViewPager;

import com.facebook.react.uimanager.ViewManager;

/** The view pager React pages use (JS name "TTRNViewPager"). */
public class TTRNViewPagerManager extends ViewManager<ViewPager, Object> {
    @Override
    public String getName() {
        return "TTRNViewPager";
    }
}
