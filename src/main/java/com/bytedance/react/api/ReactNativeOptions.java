/*
 * Holds React Native settings with no setters: instance-manager reuse, a loading drawable, the
 * needInitFrescoBySelf flag and a URL scheme. Instances come from DEFAULT_OPTION or from Builder.
 * Builder starts with reuse true, the Fresco flag false, drawable 0 and no scheme.
 */
package com.bytedance.react.api;

import android.support.annotation.DrawableRes;

import com.bytedance.react.R;

public final class ReactNativeOptions {
	/**
	 * Unlike a bare Builder, whose drawable stays 0, this default carries the slogan loading
	 * drawable.
	 */
	public static ReactNativeOptions DEFAULT_OPTION =
			new ReactNativeOptions(true, R.drawable.icon_rn_loading_slogan, false, null);

	private boolean isReuseReactManager;
	private boolean needInitFrescoBySelf;
	private String scheme;
	@DrawableRes
	private int drawableId;

	private ReactNativeOptions(boolean isReuseReactManager, @DrawableRes int drawableId, boolean needInitFrescoBySelf, String scheme) {
		this.isReuseReactManager = isReuseReactManager;
		this.drawableId = drawableId;
		this.needInitFrescoBySelf = needInitFrescoBySelf;
		this.scheme = scheme;
	}

	/**
	 * 是否复用ReactInstanceManager。
	 */
	public boolean canReuseReactManager() {
		return isReuseReactManager;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	@DrawableRes
	public int getLoadingDrawableId() {
		return drawableId;
	}

	/**
	 * 是否要重置Fresco
	 */
	public boolean needInitFrescoBySelf() {
		return needInitFrescoBySelf;
	}

	/**
	 * A null scheme reads as "sslocal", so an options object built without scheme() yields
	 * "sslocal". An empty string set through the builder is returned unchanged.
	 * DefaultRouterHandler compares URL schemes against this value.
	 */
	public String getScheme() {
		if (scheme == null) {
			return "sslocal";
		}
		return scheme;
	}

	public static class Builder {
		private boolean isReuseReactManager = true;

		/**
		 * Stays 0 unless loadingDrawable is called; 0 is not a valid resource id.
		 */
		@DrawableRes
		private int drawableId;
		private boolean needInitFrescoBySelf = false;
		private String scheme;

		private Builder() {
		}

		public Builder canReuseReactManager(boolean isReuseReactManager) {
			this.isReuseReactManager = isReuseReactManager;
			return this;
		}

		public Builder loadingDrawable(@DrawableRes int drawableId) {
			this.drawableId = drawableId;
			return this;
		}

		public Builder needInitFrescoBySelf(boolean needInitFrescoBySelf) {
			this.needInitFrescoBySelf = needInitFrescoBySelf;
			return this;
		}

		public Builder scheme(String scheme) {
			this.scheme = scheme;
			return this;
		}

		public ReactNativeOptions build() {
			return new ReactNativeOptions(isReuseReactManager, drawableId, needInitFrescoBySelf, scheme);
		}
	}
}
