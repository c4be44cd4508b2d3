/*
 * A Toast subclass whose makeText factories inflate a custom layout with a background, a text view
 * and an icon that is hidden at first, then set the text and duration. setIcon fills and shows the
 * icon, or hides it for null. It throws if the toast has no view or the view has no icon, as with
 * a toast built by the bare constructor. The constructor's context is kept to resolve drawable
 * resources.
 */
package com.bytedance.react.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bytedance.react.R;

//自定义Toast控件
public class RNCustomToast extends Toast {
    private Context mContext;

    public RNCustomToast(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Hiding the icon with GONE means a text-only toast takes no space for it.
     */
    public static RNCustomToast makeText(Context context, CharSequence text, int duration) {
        RNCustomToast mToast = new RNCustomToast(context);
        // 获取布局
        View view = View.inflate(context, R.layout.item_rn_custom_toast, null);
        //加载Toast的背景图片
        view.setBackgroundResource(R.drawable.bg_rn_custom_toast);
        //默认隐藏图标
        view.findViewById(R.id.icon).setVisibility(View.GONE);
        mToast.setView(view);
        // 设置文本
        TextView textView = view.findViewById(R.id.text);
        textView.setText(text);
        //设置显示时长
        mToast.setDuration(duration);
        return mToast;
    }

    public static RNCustomToast makeText(Context context, int resId, int duration)
        throws Resources.NotFoundException {
        // Resolves the string resource and passes it to the text overload; an unknown id throws
        // Resources.NotFoundException.
        return makeText(context, context.getResources().getText(resId), duration);
    }

    /**
     * make sure this toast is created by calling the makeText()
     *
     * @param resId drawable resource of the icon
     */
    public void setIcon(@DrawableRes int resId) {
        // Resolves through the context stored by the constructor.
        setIcon(mContext.getResources().getDrawable(resId));
    }

    /**
     * make sure this toast is created by calling the makeText()
     */
    public void setIcon(Drawable icon) {
        final View toastView = getView();
        // getView is null when no view was set, for example when the toast was built without
        // makeText.
        if (toastView == null) {
            throw new RuntimeException("This Toast was not created with Toast.makeText()");
        }
        final ImageView iconView = toastView.findViewById(R.id.icon);
        if (iconView == null) {
            throw new RuntimeException("This Toast was not created with Toast.makeText()");
        }
        iconView.setImageDrawable(icon);
        // Passing null clears the icon and hides it again, giving the text-only layout back.
        iconView.setVisibility((icon == null) ? View.GONE : View.VISIBLE);
    }

    /**
     * 以偏移0调用父类的setGravity方法
     *
     * @param gravity 显示位置
     */
    public void setGravity(int gravity) {
        // For example, setGravity(Gravity.TOP) behaves like super.setGravity(Gravity.TOP, 0, 0),
        // with no x or y offset.
        super.setGravity(gravity, 0, 0);
    }
}
