/*
 * Makes an activity draw its content under a transparent system status bar, and supplies a plain
 * View (getFakeStatusBar) whose background color stands in for the bar; the caller must place that
 * view in its layout. The constructor copies an ImmersedStatusBarConfig. setup() then changes the
 * window flags, creates the fake bar, applies its color and light or dark style, and wraps the
 * window's Window.Callback so that entering or leaving full screen hides or shows the fake bar.
 * onContentChanged() installs an insets listener on the content root. The static sIsEnable switch
 * together with API level 21 gates all of this, and the light or dark style is a system UI flag
 * set only on API 23 and up.
 */
package com.bytedance.react.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.WindowInsetsCompat;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

/**
 * Immersive status bar helper: transparent system status bar, a fake status bar view
 * with a custom color, and light or dark status bar style.
 */
public class ImmersedStatusBarHelper {

    private static boolean sIsEnable = true;
    private static boolean sIsInit = false;
    private static boolean sDowngradeTranslucentStatusBar = false;
    private static boolean sOreoStatusBarDrawBackground = false;

    private Activity mActivity;
    private int mStatusBarColor;
    private boolean mFitsSystemWindows;
    private boolean mIsUseLightStatusBar;
    private boolean mIsAutoSwitchStatusBarStyle;
    private boolean mEnable;

    /**
     * Stays null until setup() runs with the helper enabled, which is why the later methods check
     * it before use.
     */
    private View mFakeStatusBar;

    /**
     * Only these exact two values drive the automatic style choice in setUseLightStatusBarByColor.
     */
    public static final int DEFAULT_STATUS_COLOR_BLACK = 0xFF000000;
    public static final int DEFAULT_STATUS_COLOR_WHITE = 0xFFFFFFFF;
    public static final int DEFAULT_STATUS_COLOR_MASK = 0x32000000;

    /**
     * Both conditions must hold: the global switch is on and the device runs API 21 or later. The
     * per-instance mEnable flag is checked separately by the callers.
     */
    public static boolean isEnabled() {
        return sIsEnable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Copies each config value into a primitive field, so changing the config object afterwards
     * has no effect on this helper.
     */
    public ImmersedStatusBarHelper(Activity activity, ImmersedStatusBarConfig config) {
        this.mActivity = activity;
        this.mStatusBarColor = config.mStatusBarColor;
        this.mFitsSystemWindows = config.mFitsSystemWindows;
        this.mIsUseLightStatusBar = config.mIsUseLightStatusBar;
        this.mIsAutoSwitchStatusBarStyle = config.mIsAutoSwitchStatusBarStyle;
        this.mEnable = config.mEnable;
    }

    @SuppressWarnings("deprecation")
    public void setup() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // The outer check already ensures LOLLIPOP or later, so this branch depends only on
            // the global sIsEnable switch and the config's enable flag.
            if (isEnabled() && mEnable) {
                // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the window paint the bar,
                // LAYOUT_FULLSCREEN with LAYOUT_STABLE lays content out behind it, and the
                // transparent color lets that content or the fake bar show through.
                // setSystemUiVisibility replaces all flags, so it has to run before
                // setUseLightStatusBarInternal, which reads these flags and adds the light flag to
                // them.
                mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                mActivity.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                mActivity.getWindow().setStatusBarColor(Color.TRANSPARENT);
                // Set status bar style
                mFakeStatusBar = new View(mActivity);
                // Without fitsSystemWindows the content fills the area under the bar, so the fake
                // bar is hidden from the start.
                if (!mFitsSystemWindows) {
                    mFakeStatusBar.setVisibility(View.GONE);
                }
                // Runs after mFakeStatusBar exists so the background is applied. In auto-switch
                // mode it also picks the style from the color.
                setStatusBarColor(mStatusBarColor);

                // In auto-switch mode only exact black or white sets the style; any other color
                // leaves the current style unchanged. With the default config (white, auto off,
                // light false) this branch clears the light flag.
                if (!mIsAutoSwitchStatusBarStyle) {
                    setUseLightStatusBarInternal(mIsUseLightStatusBar);
                }
                /**
                 *  Hide the fake status bar while the window is full screen
                 *  and show it again otherwise.
                 */
                mActivity.getWindow().setCallback(new ImmersedStatusBarWindowCallback(
                        mActivity.getWindow().getCallback(),
                        new ImmersedStatusBarWindowCallback.OnWindowAttributesChangedCallback() {
                            @Override
                            public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
                                // Full screen always hides the bar. Leaving full screen shows it
                                // again only when fitsSystemWindows is on, so a bar turned off by
                                // config stays hidden.
                                if ((attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
                                    if (mFakeStatusBar.getVisibility() != View.GONE) {
                                        mFakeStatusBar.setVisibility(View.GONE);
                                    }
                                } else if (mFitsSystemWindows && mFakeStatusBar.getVisibility() != View.VISIBLE) {
                                    mFakeStatusBar.setVisibility(View.VISIBLE);
                                }
                            }
                        }));

            } else {
                // When disabled on API 21 or later, the window stops drawing the system bar
                // background.
                mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
        }
    }

    public void onContentChanged(View root) {
        if (!isEnabled() || !mEnable) {
            return;
        }
        // The window callback only reacts to later attribute changes, so a window that is already
        // full screen when the content is set is handled here.
        if ((mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0 && mFakeStatusBar != null && mFakeStatusBar.getVisibility() != View.GONE) {
            mFakeStatusBar.setVisibility(View.GONE);
        }
        if (root == null) return;
        // The top inset is always dropped, so the root is never padded for the status bar. For
        // example, insets of left 0, top 63, right 0, bottom 126 become 0, 0, 0, 126. In full
        // screen with a left or right inset, all four are zeroed.
        ViewCompat.setOnApplyWindowInsetsListener(root, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                boolean isFullScreen = (mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
                boolean hasSideInsets = insets.getSystemWindowInsetLeft() != 0 || insets.getSystemWindowInsetRight() != 0;
                if (isFullScreen && hasSideInsets) {
                    insets = insets.replaceSystemWindowInsets(0, 0, 0, 0);
                } else {
                    insets = insets.replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
                }
                return ViewCompat.onApplyWindowInsets(v, insets);
            }
        });
        // Makes the root consume the adjusted insets through the default inset handling that the
        // listener delegates to.
        root.setFitsSystemWindows(true);
    }

    public View getFakeStatusBar() {
        return mFakeStatusBar;
    }

    public int getStatusBarHeight() {
        return DeviceUtils.getStatusBarHeight(mActivity);
    }

    /**
     * Acts only when the value changes. It updates visibility only if the fake bar exists, so a
     * call before setup() just stores the flag for setup to use.
     */
    public void setFitsSystemWindows(boolean mFitsSystemWindows) {
        if (this.mFitsSystemWindows != mFitsSystemWindows) {
            this.mFitsSystemWindows = mFitsSystemWindows;
            if (isEnabled() && mFakeStatusBar != null) {
                mFakeStatusBar.setVisibility(mFitsSystemWindows ? View.VISIBLE : View.GONE);
            }

        }
    }

    public void setStatusBarColor(int color) {
        // When disabled the color is not even stored, so a later enable would not reuse it.
        if (isEnabled() && mEnable) {
            this.mStatusBarColor = color;
            setUseLightStatusBarByColor();

            if (mFakeStatusBar != null) {
                mFakeStatusBar.setBackgroundColor(this.mStatusBarColor);
            }
        }
    }

    private void setUseLightStatusBarByColor() {
        if (!this.mIsAutoSwitchStatusBarStyle) {
            // If you do not automatically switch, you can use the API instead of the color.
            return;
        }
        // Colors are compared exactly, so a black with a different alpha selects neither branch.
        if (mStatusBarColor == DEFAULT_STATUS_COLOR_BLACK) {
            setUseLightStatusBarInternal(false);
        } else if (mStatusBarColor == DEFAULT_STATUS_COLOR_WHITE) {
            setUseLightStatusBarInternal(true);
        }
    }

    public void setUseLightStatusBarInternal(boolean isLight) {
        setUseLightStatusBar(mActivity.getWindow(), isLight);
    }

    /**
     * Read-modify-write: only the light status bar bit is set or cleared, and every other system
     * UI flag is kept. On MIUI the same choice is also passed to
     * DeviceUtils.setMiuiStatusBarDarkMode. Below API 23, or when the global switch is off,
     * nothing happens.
     */
    public static void setUseLightStatusBar(Window window, boolean isLight) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && sIsEnable) {
            int systemUiFlags = window.getDecorView().getSystemUiVisibility();
            int light = isLight ? systemUiFlags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : systemUiFlags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            window.getDecorView().setSystemUiVisibility(light);

            if (DeviceUtils.isMiui()) {
                DeviceUtils.setMiuiStatusBarDarkMode(isLight, window);
            }

        }
    }

    /**
     * Fluent builder whose setters return this. Defaults: white color, fits system windows, dark
     * style, no auto-switch, enabled.
     */
    public static class ImmersedStatusBarConfig {

        private int mStatusBarColor = Color.WHITE;
        private boolean mFitsSystemWindows = true;
        private boolean mIsUseLightStatusBar = false;
        private boolean mIsAutoSwitchStatusBarStyle = false;
        private boolean mEnable = true;

        public ImmersedStatusBarConfig setStatusBarColor(int statusBarColor) {
            this.mStatusBarColor = statusBarColor;
            return this;
        }

        public ImmersedStatusBarConfig setFitsSystemWindows(boolean isImmersive) {
            this.mFitsSystemWindows = isImmersive;
            return this;
        }

        public ImmersedStatusBarConfig setIsUseLightStatusBar(boolean isLight) {
            this.mIsUseLightStatusBar = isLight;
            return this;
        }

        public ImmersedStatusBarConfig setIsAutoSwitchStatusBarStyle(boolean isAutomateLightResource) {
            this.mIsAutoSwitchStatusBarStyle = isAutomateLightResource;
            return this;
        }

        public ImmersedStatusBarConfig setEnable(boolean enable) {
            this.mEnable = enable;
            return this;
        }
    }

    /**
     * Package a Window.Callback and add more callback interfaces, such as
     * {@link #onWindowAttributesChanged(WindowManager.LayoutParams)}
     * to distribute changes in flags and state bars
     **/
    public static class ImmersedStatusBarWindowCallback implements Window.Callback {

        /**
         * The callback that was installed before this one; it receives every call first. When it
         * is null, the boolean methods return false and the view and action mode methods return
         * null.
         */
        private Window.Callback callback;

        private OnWindowAttributesChangedCallback mOnWindowAttributesChangedCallback;

        public ImmersedStatusBarWindowCallback(Window.Callback callback, OnWindowAttributesChangedCallback cb) {
            this.callback = callback;
            this.mOnWindowAttributesChangedCallback = cb;
        }

        @Override
        public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
            // The wrapped callback runs before the status bar listener, so the activity's own
            // handling comes first.
            if (callback != null) {
                callback.onWindowAttributesChanged(attrs);
            }

            if (mOnWindowAttributesChangedCallback != null) {
                mOnWindowAttributesChangedCallback.onWindowAttributesChanged(attrs);
            }
        }
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            return callback != null ? callback.dispatchKeyEvent(event) : false;
        }
        @Override
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            return callback != null ? callback.dispatchKeyShortcutEvent(event) : false;
        }
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            return callback != null ? callback.dispatchTouchEvent(event) : false;
        }
        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            return callback != null ? callback.dispatchTrackballEvent(event) : false;
        }
        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return callback != null ? callback.dispatchGenericMotionEvent(event) : false;
        }
        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
            return callback != null ? callback.dispatchPopulateAccessibilityEvent(event) : false;
        }
        @Nullable
        @Override
        public View onCreatePanelView(int featureId) {
            return callback != null ? callback.onCreatePanelView(featureId) : null;
        }
        @Override
        public boolean onCreatePanelMenu(int featureId, Menu menu) {
            return callback != null ? callback.onCreatePanelMenu(featureId, menu) : false;
        }
        @Override
        public boolean onPreparePanel(int featureId, View view, Menu menu) {
            return callback != null ? callback.onPreparePanel(featureId, view, menu) : false;
        }
        @Override
        public boolean onMenuOpened(int featureId, Menu menu) {
            return callback != null ? callback.onMenuOpened(featureId, menu) : false;
        }
        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item) {
            return callback != null ? callback.onMenuItemSelected(featureId, item) : false;
        }
        @Override
        public void onContentChanged() {
            if (callback != null) {
                callback.onContentChanged();
            }
        }
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            if (callback != null) {
                callback.onWindowFocusChanged(hasFocus);
            }
        }
        @Override
        public void onAttachedToWindow() {
            if (callback != null) {
                callback.onAttachedToWindow();
            }
        }
        @Override
        public void onDetachedFromWindow() {
            if (callback != null) {
                callback.onDetachedFromWindow();
            }
        }
        @Override
        public void onPanelClosed(int featureId, Menu menu) {
            if (callback != null) {
                callback.onPanelClosed(featureId, menu);
            }
        }
        @Override
        public boolean onSearchRequested() {
            return callback != null ? callback.onSearchRequested() : false;
        }
        @Override
        public boolean onSearchRequested(SearchEvent event) {
            return callback != null ? callback.onSearchRequested(event) : false;
        }
        @Nullable
        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
            // The parameter shadows the field, so this.callback is needed to reach the wrapped
            // callback.
            return this.callback != null ? this.callback.onWindowStartingActionMode(callback) : null;
        }
        @Nullable
        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
            return this.callback != null ? this.callback.onWindowStartingActionMode(callback, type) : null;
        }
        @Override
        public void onActionModeStarted(ActionMode mode) {
            if (callback != null) {
                callback.onActionModeStarted(mode);
            }
        }
        @Override
        public void onActionModeFinished(ActionMode mode) {
            if (callback != null) {
                callback.onActionModeFinished(mode);
            }
        }

        /**
         * Receives the same attributes the window callback got, after the wrapped callback has
         * handled them.
         */
        public static interface OnWindowAttributesChangedCallback {
            void onWindowAttributesChanged(WindowManager.LayoutParams attrs);
        }
    }
}
