package com.bytedance.react.api;

import android.support.annotation.NonNull;

import com.bytedance.react.api.model.ImageInfo;

import java.util.List;

/**
 * 图片处理器
 */
public interface ImageHandler {

    // 展示本地/网络图片
    void showGallery(@NonNull List<ImageInfo> data, int openIndex);

    // 保存图片
    void saveImage(@NonNull String imgUrl);
}
