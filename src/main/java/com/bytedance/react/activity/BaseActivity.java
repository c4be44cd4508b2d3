/*
 * A base AppCompatActivity. In onCreate it creates an ImmersedStatusBarHelper from the subclass's
 * getImmersedStatusBarConfig and sets it up. On every content change it finds the first child of
 * android.R.id.content and hands it to the helper. Subclasses must call super.onCreate before
 * setContentView; otherwise the helper does not yet exist when onContentChanged fires and never
 * sees the view.
 */
package com.bytedance.react.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.react.utils.ImmersedStatusBarHelper;

/**
 * The SDK's base screen: sets up the status bar as the subclass's config says and pads the
 * content view under it.
 */
public class BaseActivity extends AppCompatActivity {
    protected ImmersedStatusBarHelper mImmersedStatusBarHelper;
    /** The layout set with setContentView; null before it. */
    protected View contentView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getImmersedStatusBarConfig runs here, inside onCreate. An override therefore cannot rely
        // on fields that the subclass sets after super.onCreate returns.
        mImmersedStatusBarHelper = new ImmersedStatusBarHelper(this, getImmersedStatusBarConfig());
        mImmersedStatusBarHelper.setup();
    }

    /**
     * Returns a default config; subclasses override this to change the status bar.
     */
    protected ImmersedStatusBarHelper.ImmersedStatusBarConfig getImmersedStatusBarConfig() {
        return new ImmersedStatusBarHelper.ImmersedStatusBarConfig();
    }

    public ImmersedStatusBarHelper getImmersedStatusBarHelper() {
        return mImmersedStatusBarHelper;
    }

    @Override
    public void onContentChanged() {
        // The first child of the platform content frame is the view given to setContentView. It is
        // null when nothing has been set.
        ViewGroup content = findViewById(android.R.id.content);
        contentView = content != null && content.getChildCount() > 0 ? content.getChildAt(0) : null;
        super.onContentChanged();
        // The helper is null if content was set before onCreate created it. In that case the view
        // is stored but not passed on.
        if (mImmersedStatusBarHelper != null) {
            mImmersedStatusBarHelper.onContentChanged(contentView);
        }
    }
}
