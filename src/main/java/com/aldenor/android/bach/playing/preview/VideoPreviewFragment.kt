/*
 * Fragment for the preview page that only supplies the video preview layout and inherits
 * everything else.
 */
package com.aldenor.android.bach.playing.preview

import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.base.BaseFragment2
import com.aldenor.android.common.PageRegistry

class VideoPreviewFragment : BaseFragment2(PageRegistry.previewPage) {
    override fun getContentLayoutId(): Int {
        return R.layout.video_preview_fragment
    }
}
