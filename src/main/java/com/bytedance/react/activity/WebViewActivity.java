/*
 * Shows a web page whose address comes in the "url" intent extra, inside a screen with a
 * configurable title bar, back button and close button. onCreate gets a ReactWebViewModule from
 * ReactNativeService and copies its WebViewInfo options into fields in initData. It then inflates
 * getLayout(), puts the module's view into the content frame, and initView applies those fields to
 * the views. A missing url, module, info or layout finishes the activity. Lifecycle calls are
 * passed on to the module, and the back key steps through web history unless that is turned off.
 */
package com.bytedance.react.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bytedance.react.R;
import com.bytedance.react.ReactNativeService;
import com.bytedance.react.utils.ImmersedStatusBarHelper;
import com.bytedance.react.utils.Tools;
import com.bytedance.react.wrapper.ReactWebViewModule;

public class WebViewActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Codes for requestOrientation, read from the "orientation" option; any number other than 1 or
     * 2 gives sensor-driven rotation.
     */
    public static final int ORIENTATION_AUTO = 0; // 横竖屏自动切换
    public static final int ORIENTATION_PORTRAIT = 1;  // 竖屏
    public static final int ORIENTATION_LANDSCAPE = 2; // 横屏

    /**
     * Compared with the back button color, status bar font color and status bar background
     * options; any other string skips its branch and leaves that setting unchanged.
     */
    protected static final String COLOR_STYLE_WHITE = "white";
    protected static final String COLOR_STYLE_BLACK = "black";

    /**
     * Values of "back_button_icon" handled by setBackBtnStyle; an empty option becomes back_arrow.
     */
    public static final String BACK_BTN_ICON_DOWN_ARROW = "down_arrow";   //返回的图标，向下的箭头
    public static final String BACK_BTN_ICON_BACK_ARROW = "back_arrow";   //返回的图标，返回的小箭头
    public static final String BACK_BTN_ICON_CLOSE = "close";

    /**
     * Values of "back_button_position" handled by setBackBtnPositionStyle; an empty option becomes
     * top_left.
     */
    public static final String BACK_BTN_POSITION_TOP_LEFT = "top_left";//返回按钮的位置，titlebar的左上角
    public static final String BACK_BTN_POSITION_TOP_RIGHT = "top_right";//返回按钮的位置，titlebar的右上角
    public static final String BACK_BTN_POSITION_BOTTOM_LEFT = "bottom_left";//返回按钮的位置，左下角
    public static final String BACK_BTN_POSITION_BOTTOM_RIGHT = "bottom_right";//返回按钮的位置，右下角

    /**
     * Forced true in canvas style; when true, initView also sets hideBar and
     * getImmersedStatusBarConfig returns a translucent bar.
     */
    protected boolean hideStatusBar;
    protected String statusBarColor;
    protected String statusBarFontColor;

    protected boolean isStyleCanvas;//是否是沉浸式
    private ImageView closeBtn;
    private TextView backBtn; // 返回时跳转上一页面，close跳转到顶层
    private ViewGroup titleBar;

    protected String fullUrl;
    protected String title = "";
    protected boolean hideBackBtn;
    protected boolean hideCloseBtn;
    private int orientation = 1;
    protected boolean hideBar;

    private TextView titleTv;
    protected ReactWebViewModule webViewWrapper;

    protected String backBtnColor;
    protected String mBackPosition;
    /**
     * When true, back finishes the activity instead of stepping through web history;
     * "disable_history" sets it, and the close and down_arrow icons force it on.
     */
    protected boolean backBtnDisableHistory;
    protected String backIconStyle;

    private ReactWebViewModule.WebViewInfo info;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Requested before setContentView, since a window feature can no longer be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        fullUrl = getIntent().getStringExtra("url");
        // With no url there is nothing to load, so the activity finishes before any module or view
        // is created.
        if (Tools.isEmpty(fullUrl)) {
            finish();
            return;
        }
        //创建WebView
        webViewWrapper = ReactNativeService.createWebViewModule(this, fullUrl);
        info = webViewWrapper != null ? webViewWrapper.getWebViewInfo() : null;
        // initData dereferences info on every option read, so a null module or a null info ends
        // the activity here.
        if (webViewWrapper == null || info == null) {
            finish();
            return;
        }
        // Runs before the layout exists, so it may touch only fields and the window; view setup
        // waits for initView.
        initData();
        try {
            //1.加载资源
            setContentView(getLayout());
            FrameLayout content = (FrameLayout) findViewById(R.id.content);
            content.addView(webViewWrapper.getView());
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            finish();
            return;
        }
        //2.初始化控件
        initView();
    }

    /**
     * An overriding layout must hold the content FrameLayout, a title_bar containing back_btn and
     * title, and close_all_webpage; title_bar, back_btn and content must sit in RelativeLayouts,
     * because their layout params are cast to RelativeLayout.LayoutParams.
     */
    protected int getLayout() {
        return R.layout.activity_default_webview;
    }

    /**
     * titleTv is assigned only in initView, so this override needs initView to have run.
     */
    @Override
    public void setTitle(CharSequence title) {
        titleTv.setText(title);
    }

    /**
     * Every option has a fallback: black back button, back_arrow icon, top_left position, portrait
     * orientation, a default title and false for the booleans. For example, style_canvas true
     * makes hideStatusBar true even when hide_status_bar is false. initView then gives the title
     * bar a zero top margin and a transparent background.
     */
    protected void initData() {
        backBtnColor = info.getString("back_button_color");
        if (Tools.isEmpty(backBtnColor)) {
            backBtnColor = COLOR_STYLE_BLACK;
        }

        backIconStyle = info.getString("back_button_icon");//设置返回按钮的图标的Style，一个样式是向下的箭头，另外一个样式是两个小箭头。
        if (Tools.isEmpty(backIconStyle)) {
            backIconStyle = BACK_BTN_ICON_BACK_ARROW;
        }

        mBackPosition = info.getString("back_button_position"); // 返回按钮显示的位置
        backBtnDisableHistory = info.getBoolean("disable_history", false);// 默认是false

        statusBarColor = info.getString("status_bar_background");
        hideStatusBar = info.getBoolean("hide_status_bar", false);
        statusBarFontColor = info.getString("status_bar_color");
        isStyleCanvas = info.getBoolean("style_canvas", false);//是否是沉浸式的
        hideBar = info.getBoolean("hide_bar", false);// 是否隐藏标题栏
        backBtnColor = info.getString("back_button_color"); //设置back按钮的颜色值
        if (Tools.isEmpty(backBtnColor)) {
            backBtnColor = COLOR_STYLE_BLACK;
        }
        if (Tools.isEmpty(mBackPosition)) {
            mBackPosition = BACK_BTN_POSITION_TOP_LEFT;
        }
        orientation = info.getInt("orientation", 1);
        String title = null;
        if (getIntent() != null) {
            title = info.getString("title");
        }
        this.title = Tools.isEmpty(title) ? getString(R.string.default_webview_title) : title;
        hideBackBtn = info.getBoolean("hide_back_btn", false);
        hideCloseBtn = info.getBoolean("hide_close_btn", false);
        // Canvas style uses translucent navigation from KitKat on and a fullscreen window on every
        // version.
        if (isStyleCanvas) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //透明导航栏
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
            //隐藏状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // webview全屏设置
            hideStatusBar = true;
        }
        // For example, orientation 2 locks landscape, a missing option gives 1 and locks portrait,
        // and 0 or an unknown value such as 5 follows the sensor.
        requestOrientation(orientation);
    }

    public void requestOrientation(int orientation) {
        switch (orientation) {
            case ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case ORIENTATION_AUTO:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
        }
    }

    protected void initView() {
        titleBar = (ViewGroup) findViewById(R.id.title_bar);
        backBtn = titleBar.findViewById(R.id.back_btn);
        closeBtn = (ImageView) findViewById(R.id.close_all_webpage); // 关闭按钮
        titleTv = titleBar.findViewById(R.id.title);

        backBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);

        // The title bar's top margin is 0 in canvas style and the status bar height otherwise;
        // hideBar is then forced, so the next block also runs.
        if (hideStatusBar) {
            ViewGroup.MarginLayoutParams layoutParam = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
            layoutParam.topMargin = isStyleCanvas ? 0 : getImmersedStatusBarHelper().getStatusBarHeight();
            titleBar.requestLayout();
            hideBar = true;
        }
        if (hideBackBtn)
            backBtn.setVisibility(View.GONE);
        // The bar turns transparent and its title is hidden, while the back button stays unless
        // hidden on its own. Passing 0 clears the content frame's BELOW anchor, so the page
        // extends up beneath the bar.
        if (hideBar) {
            titleBar.setBackgroundResource(android.R.color.transparent);
            setViewVisibility(titleTv, View.GONE);
            View beLayout = findViewById(R.id.content);
            if (beLayout instanceof FrameLayout) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) beLayout.getLayoutParams();
                layoutParams.addRule(RelativeLayout.BELOW, 0);
            }
        }

        setBackBtnStyle();
        setBackBtnPositionStyle();
        titleTv.setText(title);
    }

    protected void showTitleBar() {
        if (titleTv != null) {
            titleTv.setVisibility(View.VISIBLE);
        }
    }

    protected void hideTitleBar() {
        if (titleTv != null) {
            titleTv.setVisibility(View.GONE);
        }
    }

    //显示返回按钮的时候需要设置icon的图标
    private void setBackBtnStyle() {
        // Icon and color together pick the drawable; for example, close plus white gives
        // white_title_bar_close. A color other than black or white keeps the layout's drawable.
        // The close and down_arrow icons also switch history off and hide closeBtn.
        if (BACK_BTN_ICON_BACK_ARROW.equals(backIconStyle)) {
            if (COLOR_STYLE_BLACK.equals(backBtnColor)) {
                backBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.webview_left_back_style, 0, 0, 0);
            } else if (COLOR_STYLE_WHITE.equals(backBtnColor)) {
                backBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.while_webview_left_back_style, 0, 0, 0);
            }
        } else if (BACK_BTN_ICON_CLOSE.equals(backIconStyle)) {
            backBtnDisableHistory = true;
            setViewVisibility(closeBtn, View.GONE);
            if (COLOR_STYLE_BLACK.equals(backBtnColor)) {
                backBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.titlebar_back_btn, 0, 0, 0);
            } else if (COLOR_STYLE_WHITE.equals(backBtnColor)) {
                backBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.white_title_bar_close, 0, 0, 0);
            }
        } else if (BACK_BTN_ICON_DOWN_ARROW.equals(backIconStyle)) {
            backBtnDisableHistory = true;
            setViewVisibility(closeBtn, View.GONE);
            if (COLOR_STYLE_BLACK.equals(backBtnColor)) {
                backBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.titlebar_black_down_arrow_style, 0, 0, 0);
            } else if (COLOR_STYLE_WHITE.equals(backBtnColor)) {
                backBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.titlebar_white_down_arrow_style, 0, 0, 0);
            }
        }
    }

    private void setViewVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * In canvas style the inherited contentView stops fitting system windows, so the page draws
     * under the system bars.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        if (isStyleCanvas && contentView != null) {
            contentView.setFitsSystemWindows(false);
        }
    }

    /**
     * Each branch adds one rule and clears its opposite with 0, because rules already on the
     * params stay set. For example, bottom_right aligns the back button right, moves the title bar
     * to the bottom and hides closeBtn. Only top_left keeps the close button, and an unknown value
     * changes no rule.
     */
    protected void setBackBtnPositionStyle() {
        if (Tools.isEmpty(mBackPosition)) {
            return;
        }
        RelativeLayout.LayoutParams backBtnParam = (RelativeLayout.LayoutParams) backBtn.getLayoutParams();
        RelativeLayout.LayoutParams titleBarParam = (RelativeLayout.LayoutParams) titleBar.getLayoutParams();

        if (BACK_BTN_POSITION_TOP_LEFT.equals(mBackPosition)) {//titlebar的左上角
            backBtnParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            backBtnParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            titleBarParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            titleBarParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        } else if (BACK_BTN_POSITION_TOP_RIGHT.equals(mBackPosition)) {//titlebar的右上角
            backBtnParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            backBtnParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            titleBarParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            titleBarParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            setViewVisibility(closeBtn, View.GONE);
        } else if (BACK_BTN_POSITION_BOTTOM_LEFT.equals(mBackPosition)) {//左下角
            backBtnParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            backBtnParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            titleBarParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            titleBarParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            setViewVisibility(closeBtn, View.GONE);
        } else if (BACK_BTN_POSITION_BOTTOM_RIGHT.equals(mBackPosition)) {//右下角
            backBtnParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            backBtnParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            titleBarParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            titleBarParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            setViewVisibility(closeBtn, View.GONE);
        }
        backBtn.setLayoutParams(backBtnParam);
        titleBar.setLayoutParams(titleBarParam);
    }

    /**
     * A hidden status bar gives no window fitting and color 0x32000000, which is black at alpha
     * 0x32. From Android M, a black font color sets the light-status-bar flag and white clears it.
     * A hidden bar returns before any background color is set. Otherwise black or white is applied
     * on M and later, and white is used when the option is empty or the device is older: "black"
     * on API 21 still gives white.
     */
    @Override
    protected ImmersedStatusBarHelper.ImmersedStatusBarConfig getImmersedStatusBarConfig() {
        ImmersedStatusBarHelper.ImmersedStatusBarConfig immersedStatusBarConfig = new ImmersedStatusBarHelper.ImmersedStatusBarConfig();
        if (hideStatusBar) {// 全屏显示：显示沉浸式的状态栏
            immersedStatusBarConfig.setFitsSystemWindows(false).setStatusBarColor(0x32000000);
        }
        if (!Tools.isEmpty(statusBarFontColor)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (COLOR_STYLE_BLACK.equals(statusBarFontColor)) {
                    immersedStatusBarConfig.setIsUseLightStatusBar(true);
                } else if (COLOR_STYLE_WHITE.equals(statusBarFontColor)) {
                    immersedStatusBarConfig.setIsUseLightStatusBar(false);
                }
            }
        }
        if (hideStatusBar) {
            return immersedStatusBarConfig;
        }
        if (!Tools.isEmpty(statusBarColor) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (COLOR_STYLE_BLACK.equals(statusBarColor)) {
                immersedStatusBarConfig.setStatusBarColor(0xFF000000);// 黑色
            } else if (COLOR_STYLE_WHITE.equals(statusBarColor)) {
                immersedStatusBarConfig.setStatusBarColor(0xFFFFFFFF);//白色
            }
        } else {
            immersedStatusBarConfig.setStatusBarColor(0xFFFFFFFF);//白色
        }
        return immersedStatusBarConfig;
    }

    @Override
    public void onClick(View v) {
        // The back button goes through onBackPressed, so it follows the same history rules as the
        // hardware back key.
        if (v.getId() == R.id.back_btn) {
            onBackPressed();
        } else if (v.getId() == R.id.close_all_webpage) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // webViewWrapper is null when onCreate finished early, and onDestroy still runs in that
        // case.
        if (webViewWrapper != null) {
            webViewWrapper.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webViewWrapper != null) {
            webViewWrapper.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        if (webViewWrapper != null) {
            webViewWrapper.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (backBtnDisableHistory) {
            finish();
            return;
        }
        // When the close button is hidden and allowed, it is shown 300 ms after a back press, but
        // only for the back_arrow icon at top_left. For example, the first back on such a page
        // steps back in history and then reveals the close button, which finishes the page in one
        // tap.
        if (closeBtn.getVisibility() != View.VISIBLE && !hideCloseBtn) {
            closeBtn.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (BACK_BTN_ICON_BACK_ARROW.equals(backIconStyle)
                            && BACK_BTN_POSITION_TOP_LEFT.equals(mBackPosition)) {
                        closeBtn.setVisibility(View.VISIBLE);
                    }
                }
            }, 300);
        }
        // If the module does not go back, the activity finishes.
        if (webViewWrapper != null && webViewWrapper.goBack()) {
            return;
        }
        finish();
    }
}
