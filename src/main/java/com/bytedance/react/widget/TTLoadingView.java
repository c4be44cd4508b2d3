/*
 * Image view whose drawable is started or stopped as an Animatable, gated by the playAnim flag
 * that enablePlayAnim sets; a drawable that is not Animatable is left alone.
 */
package com.bytedance.react.widget;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/** The loading image of a React page; an animatable image plays while the view is shown. */
public class TTLoadingView extends ImageView {
    private boolean playAnim = true;

    public TTLoadingView(Context context) {
        super(context);
    }

    public void setLoadingImageRes(int resId) {
        // Resource id 0 is skipped and the current image stays. A new image is not started here,
        // so callers follow up with ensureAnimation.
        if (resId != 0) {
            setImageResource(resId);
        }
    }

    public void enablePlayAnim(boolean enable) {
        playAnim = enable;
        if (enable) {
            ensureAnimation();
        } else {
            stopAnimation();
        }
    }

    public void ensureAnimation() {
        Drawable drawable = getDrawable();
        // The isRunning check keeps an animation that is already playing from being restarted.
        if (playAnim && drawable instanceof Animatable && !((Animatable) drawable).isRunning()) {
            ((Animatable) drawable).start();
        }
    }

    public void stopAnimation() {
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).stop();
        }
    }
}
